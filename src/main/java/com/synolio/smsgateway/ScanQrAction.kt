/*
 * Starts a QR scan when camera permission is already granted. The scanner accepts only QR codes
 * and runs with a prompt, no beep and locked orientation. Without permission, it requests the
 * camera permission and shows a hint message instead. Results come back through the two launchers
 * the caller registered, so this action only launches them and never reads their results.
 */
package com.synolio.smsgateway

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

internal class ScanQrAction(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        if (permission == PackageManager.PERMISSION_GRANTED) {
            scanLauncher.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(context.getString(R.string.qr_scan))
                    .setBeepEnabled(false)
                    .setOrientationLocked(true)
            )
        } else {
            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
            // The hint is set right after the request, so it appears whether or not the user then
            // grants the permission.
            message.value = context.getString(R.string.qr_hint)
        }
    }
}
