/*
 * Callback that opens the unpair dialog by setting its shared flag to true.
 */
package com.synolio.smsgateway

import androidx.compose.runtime.MutableState

internal class ShowUnpairDialogAction(private val showUnpairDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showUnpairDialog.value = true
    }
}
