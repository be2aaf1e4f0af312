/*
 * Pairs through ApiClient.pairCode, reading the code state's value only when the call runs.
 */
package com.synolio.smsgateway

import androidx.compose.runtime.MutableState
import com.synolio.smsgateway.api.ApiClient

internal suspend fun pairWithCode(api: ApiClient, base: String, key: String, code: MutableState<String>) =
    api.pairCode(base, code.value, key)
