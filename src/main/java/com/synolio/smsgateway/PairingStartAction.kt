/*
 * Captures the context, coroutine scope, Compose states, Prefs and ApiClient once, so that each
 * invoke hands them unchanged to startWithCode.
 */
package com.synolio.smsgateway

import android.content.Context
import androidx.compose.runtime.MutableState
import com.synolio.smsgateway.api.ApiClient
import com.synolio.smsgateway.data.Prefs
import kotlinx.coroutines.CoroutineScope

internal class PairingStartAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val server: MutableState<String>,
    private val code: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val prefs: Prefs,
    private val api: ApiClient,
    private val tenant: MutableState<String>,
    private val session: MutableState<PairingSession>,
) : () -> Unit {
    /**
     * Only the MutableState holders are passed, not their values, so startWithCode reads the
     * server, code and tenant as they are when it runs rather than when this action was built.
     */
    override fun invoke() = startWithCode(
        context,
        scope,
        server,
        code,
        message,
        busy,
        prefs,
        api,
        tenant,
        session,
    )
}
