/*
 * Undoes pairing in order: it hides the dialog, clears the stored pairing, cancels the worker and
 * stops the service. It then resets the shared connected flag and the live log list, and finally
 * calls onUnpaired.
 */
package com.synolio.smsgateway

import android.content.Context
import androidx.compose.runtime.MutableState
import com.synolio.smsgateway.data.Prefs
import com.synolio.smsgateway.service.GatewayService
import com.synolio.smsgateway.service.GatewayState
import com.synolio.smsgateway.worker.GatewayWorker

internal class UnpairAction(
    private val prefs: Prefs,
    private val context: Context,
    private val onUnpaired: () -> Unit,
    private val showUnpairDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showUnpairDialog.value = false
        prefs.clearPairing()
        GatewayWorker.cancel(context)
        GatewayService.stop(context)
        GatewayState.connected.value = false
        GatewayState.logs.value = emptyList()
        // onUnpaired runs last, after both stored and live state are already reset.
        onUnpaired()
    }
}
