/*
 * Callback that closes the SIM dialog by clearing its shared visibility flag.
 */
package com.synolio.smsgateway

import androidx.compose.runtime.MutableState

internal class HideSimDialogAction(private val showSimDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSimDialog.value = false
    }
}
