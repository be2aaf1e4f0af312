/*
 * Zero-argument callback that switches the shared paired state back to false.
 */
package com.synolio.smsgateway

import androidx.compose.runtime.MutableState

internal class MarkUnpaired(private val paired: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        paired.value = false
    }
}
