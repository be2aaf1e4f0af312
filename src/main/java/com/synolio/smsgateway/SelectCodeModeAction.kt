/*
 * Callback that sets the shared mode state to the literal "code".
 */
package com.synolio.smsgateway

import androidx.compose.runtime.MutableState

internal class SelectCodeModeAction(private val mode: MutableState<String>) : () -> Unit {
    override fun invoke() {
        mode.value = "code"
    }
}
