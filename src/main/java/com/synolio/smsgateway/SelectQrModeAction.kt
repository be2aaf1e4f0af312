/*
 * Callback that sets the shared mode state to "qr".
 */
package com.synolio.smsgateway

import androidx.compose.runtime.MutableState

internal class SelectQrModeAction(private val mode: MutableState<String>) : () -> Unit {
    override fun invoke() {
        mode.value = "qr"
    }
}
