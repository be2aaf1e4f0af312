package com.synolio.smsgateway

import androidx.compose.runtime.MutableIntState
import com.synolio.smsgateway.data.Prefs

internal class ThemeModeCycler(
    private val prefs: Prefs,
    private val themeMode: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Cycles the theme mode system -> light -> dark -> system and persists it
        val next = when (themeMode.intValue) {
            // Any other value, including out-of-range ones like 5, wraps to the system mode.
            Prefs.THEME_SYSTEM -> Prefs.THEME_LIGHT
            Prefs.THEME_LIGHT -> Prefs.THEME_DARK
            else -> Prefs.THEME_SYSTEM
        }
        themeMode.intValue = next
        prefs.themeMode = themeMode.intValue
    }
}
