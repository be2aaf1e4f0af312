/*
 * Saves the picked SIM's subscription id in prefs, closes the SIM dialog and starts the gateway
 * service.
 */
package com.synolio.smsgateway

import android.content.Context
import androidx.compose.runtime.MutableState
import com.synolio.smsgateway.data.Prefs
import com.synolio.smsgateway.service.GatewayService
import com.synolio.smsgateway.util.SimInfo

internal class SelectSimAction(
    private val prefs: Prefs,
    private val sim: SimInfo,
    private val context: Context,
    private val showSimDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        prefs.selectedSubscriptionId = sim.subscriptionId
        showSimDialog.value = false
        // The id is stored before this call, so it is already in prefs when the service is
        // started.
        GatewayService.start(context)
    }
}
