/*
 * Chooses the root screen from the paired flag, showing DashboardScreen when it is true and
 * PairingScreen otherwise. Each screen gets a callback that flips the flag, and because paired is
 * Compose state, that write recomposes this function and swaps the screen.
 */
package com.synolio.smsgateway

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.synolio.smsgateway.api.ApiClient
import com.synolio.smsgateway.data.Prefs

@Composable
internal fun PersonelRootContent(
    prefs: Prefs,
    api: ApiClient,
    paired: MutableState<Boolean>,
    themeMode: MutableIntState,
) {
    if (paired.value) {
        DashboardScreen(
            prefs = prefs,
            themeMode = themeMode.intValue,
            onCycleTheme = ThemeModeCycler(prefs, themeMode),
            onUnpaired = remember { MarkUnpaired(paired) },
        )
    } else {
        // remember keeps the same MarkPaired instance across recompositions while this branch
        // stays shown.
        PairingScreen(prefs, api, remember { MarkPaired(paired) })
    }
}
