/*
 * Suspending pass-through to ApiClient.pairQr, forwarding base, token and key in order.
 */
package com.synolio.smsgateway

import com.synolio.smsgateway.api.ApiClient

internal suspend fun pairWithQr(api: ApiClient, base: String, token: String, key: String) =
    api.pairQr(base, token, key)
