/*
 * Stores typed text in the code state as at most six digits, e.g. "12a3-4567" becomes "123456".
 */
package com.synolio.smsgateway

import androidx.compose.runtime.MutableState

internal class CodeInputAction(private val code: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        code.value = value.filter(Char::isDigit).take(6)
    }
}
