/*
 * Opens the system list of battery optimization exemptions. If launching that screen throws, for
 * example because no activity handles it, the button opens this app's details page in system
 * settings instead.
 */
package com.synolio.smsgateway

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class OpenBatterySettingsButton(private val context: Context) {
  @Composable
  operator fun invoke() {
    OutlinedButton(onClick = {
        try { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        catch (_: Throwable) { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) }
      }) { Text(stringResource(R.string.battery_open)) }
  }
}
