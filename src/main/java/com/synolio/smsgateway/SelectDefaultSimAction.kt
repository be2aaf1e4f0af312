/*
 * Resets the SIM choice by storing -1, closes the SIM dialog, then starts the gateway service.
 */
package com.synolio.smsgateway

import android.content.Context
import androidx.compose.runtime.MutableState
import com.synolio.smsgateway.data.Prefs
import com.synolio.smsgateway.service.GatewayService

internal class SelectDefaultSimAction(
    private val prefs: Prefs,
    private val context: Context,
    private val showSimDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Stores -1 where SelectSimAction stores a SIM's subscription id.
        prefs.selectedSubscriptionId = -1
        showSimDialog.value = false
        GatewayService.start(context)
    }
}
