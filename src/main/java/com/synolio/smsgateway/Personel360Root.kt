package com.synolio.smsgateway

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.synolio.smsgateway.api.ApiClient
import com.synolio.smsgateway.data.Prefs

/** Pairing and theme state from Prefs; the theme mode picks light, dark or the system's scheme. */
@Composable
fun Personel360Root(prefs: Prefs, api: ApiClient) {
    val paired = remember { mutableStateOf(prefs.paired) }
    val themeMode = remember { mutableIntStateOf(prefs.themeMode) }
    val dark = when (themeMode.intValue) {
        Prefs.THEME_LIGHT -> false
        Prefs.THEME_DARK -> true
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) { PersonelRootContent(prefs, api, paired, themeMode) }
    }
}
