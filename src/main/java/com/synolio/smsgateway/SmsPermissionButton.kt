/*
 * Requests SEND_SMS through the launcher supplied by the caller. The grant or denial goes to that
 * launcher's callback, so the button does nothing with the result.
 */
package com.synolio.smsgateway

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class SmsPermissionButton(private val smsPermission: ManagedActivityResultLauncher<String, Boolean>) {
  @Composable
  operator fun invoke() {
    Button(onClick = { smsPermission.launch(Manifest.permission.SEND_SMS)  }) { Text(stringResource(R.string.permission_grant)) }
  }
}
