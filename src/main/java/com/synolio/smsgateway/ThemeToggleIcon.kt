/*
 * Draws an icon for the theme mode passed in, tinted with the theme's primary color and using the
 * theme-toggle string as its content description. The class only displays the icon and has no
 * click handling, so any action must come from its caller.
 */
package com.synolio.smsgateway

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.SettingsBrightness
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.synolio.smsgateway.data.Prefs

internal class ThemeToggleIcon(private val themeMode: Int) {
  @Composable
  operator fun invoke() {
    // Any mode other than light or dark follows the system setting
    Icon(
      when (themeMode) { Prefs.THEME_LIGHT -> Icons.Rounded.LightMode; Prefs.THEME_DARK -> Icons.Rounded.DarkMode; else -> Icons.Rounded.SettingsBrightness },
      stringResource(R.string.theme_toggle), tint = MaterialTheme.colorScheme.primary)
  }
}
