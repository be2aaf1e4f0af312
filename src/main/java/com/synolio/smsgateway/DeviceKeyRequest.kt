/*
 * Suspends to read the device key from the preferences store.
 */
package com.synolio.smsgateway

import com.synolio.smsgateway.data.Prefs

internal suspend fun deviceKeyRequest(prefs: Prefs): String = prefs.deviceKey()
