/*
 * Zero-argument callback that switches the shared paired state to true.
 */
package com.synolio.smsgateway

import androidx.compose.runtime.MutableState

internal class MarkPaired(private val paired: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        paired.value = true
    }
}
