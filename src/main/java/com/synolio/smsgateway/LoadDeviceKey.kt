/*
 * Suspending helper that returns the result of Prefs.deviceKey() unchanged.
 */
package com.synolio.smsgateway

import com.synolio.smsgateway.data.Prefs

internal suspend fun loadDeviceKey(prefs: Prefs) = prefs.deviceKey()
