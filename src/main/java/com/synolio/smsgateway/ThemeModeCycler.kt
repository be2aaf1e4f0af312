package com.synolio.smsgateway

import androidx.compose.runtime.MutableIntState
import com.synolio.smsgateway.data.Prefs

internal class ThemeModeCycler(
    private val prefs: Prefs,
    private val themeMode: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Cycles the theme mode 0 -> 1 -> 2 -> 0 and persists it
        val next = when (themeMode.intValue) {
            // Any value other than 0 or 1, including out-of-range ones like 5, wraps to 0.
            0 -> 1
            1 -> 2
            else -> 0
        }
        themeMode.intValue = next
        prefs.themeMode = themeMode.intValue
    }
}
