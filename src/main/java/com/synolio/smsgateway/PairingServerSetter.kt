/*
 * String callback that writes each value it receives into the server state.
 */
package com.synolio.smsgateway

import androidx.compose.runtime.MutableState

internal class PairingServerSetter(private val server: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        server.value = value
    }
}
