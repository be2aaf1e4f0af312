/*
 * Callback that dismisses the unpair dialog by setting its shared flag to false.
 */
package com.synolio.smsgateway

import androidx.compose.runtime.MutableState

internal class HideUnpairDialogAction(private val showUnpairDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showUnpairDialog.value = false
    }
}
