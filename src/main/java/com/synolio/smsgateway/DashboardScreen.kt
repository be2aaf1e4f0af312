package com.synolio.smsgateway

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.synolio.smsgateway.data.Prefs
import com.synolio.smsgateway.service.GatewayService
import com.synolio.smsgateway.service.GatewayState
import com.synolio.smsgateway.util.DeviceInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** The paired device's status, counters, permissions, logs and unpairing. */
@Composable
internal fun DashboardScreen(prefs: Prefs, themeMode: Int, onCycleTheme: () -> Unit, onUnpaired: () -> Unit) {
    val context = LocalContext.current
    val logs = GatewayState.logs
    // Each gateway step is logged, so reading the logs here re-reads the counters below.
    logs.value
    val connected = GatewayState.connected.value
    val lastHeartbeat = remember { mutableStateOf(prefs.lastHeartbeat) }
    val sims = remember { mutableStateOf(DeviceInfo.sims(context)) }
    val showSimDialog = remember { mutableStateOf(false) }
    val showUnpairDialog = remember { mutableStateOf(false) }
    val smsGranted = remember { mutableStateOf(isGranted(context, Manifest.permission.SEND_SMS)) }
    val phonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { sims.value = DeviceInfo.sims(context) }
    val smsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { smsGranted.value = it }
    LaunchedEffect(Unit) {
        while (true) {
            lastHeartbeat.value = prefs.lastHeartbeat
            delay(2_000)
        }
    }
    val status = when {
        connected && prefs.lastStatus == "waiting" -> R.string.status_waiting
        connected -> R.string.status_connected
        prefs.lastStatus == "error" -> R.string.status_offline
        else -> R.string.status_connecting
    }
    val pendingAcks = prefs.pendingAcks().size

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.dashboard_title), Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            IconButton(onCycleTheme) { ThemeToggleIcon(themeMode)() }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp)) {
                Text(stringResource(status), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                if (status == R.string.status_connected) Text(stringResource(R.string.status_connected_sub), style = MaterialTheme.typography.bodySmall)
            }
        }
        Card(Modifier.fillMaxWidth()) { with(DeviceInfoCard(prefs, context, lastHeartbeat, sims, phonePermission, showSimDialog)) { invoke() } }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                InfoRow(stringResource(R.string.sent_label), prefs.sentCount.toString())
                InfoRow(stringResource(R.string.failed_label), prefs.failedCount.toString())
                InfoRow(stringResource(R.string.queue_label), pendingAcks.toString())
                if (pendingAcks > 0) Text(stringResource(if (connected) R.string.queue_sending else R.string.queue_waiting), style = MaterialTheme.typography.bodySmall)
            }
        }
        if (!smsGranted.value) NoticeCard(R.string.permission_title, R.string.permission_body) { SmsPermissionButton(smsPermission)() }
        if (!context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)) {
            NoticeCard(R.string.battery_title, R.string.battery_body) { OpenBatterySettingsButton(context)() }
        }
        Card(Modifier.fillMaxWidth()) { DashboardLogsCard(logs, prefs) }
        InfoRow(stringResource(R.string.version_label), DeviceInfo.appVersion())
        if (GatewayService.updateRequired(prefs.serverMinVersion)) {
            Text(stringResource(R.string.update_required, prefs.serverMinVersion), color = MaterialTheme.colorScheme.error)
        }
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Text(stringResource(R.string.telephony_missing), color = MaterialTheme.colorScheme.error)
        }
        OutlinedButton(ShowUnpairDialogAction(showUnpairDialog), Modifier.fillMaxWidth()) { Text(stringResource(R.string.unpair)) }
    }

    if (showSimDialog.value) {
        AlertDialog(
            onDismissRequest = HideSimDialogAction(showSimDialog),
            title = { Text(stringResource(R.string.sim_title)) },
            text = {
                Column {
                    sims.value.forEach { sim ->
                        TextButton(SelectSimAction(prefs, sim, context, showSimDialog)) {
                            Text("${sim.carrier} · ${stringResource(R.string.sim_slot, sim.slotIndex + 1)}")
                        }
                    }
                    TextButton(SelectDefaultSimAction(prefs, context, showSimDialog)) { Text(stringResource(R.string.sim_auto)) }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(HideSimDialogAction(showSimDialog)) { Text(stringResource(R.string.cancel)) } },
        )
    }
    if (showUnpairDialog.value) {
        AlertDialog(
            onDismissRequest = HideUnpairDialogAction(showUnpairDialog),
            text = { Text(stringResource(R.string.unpair_confirm)) },
            confirmButton = { TextButton(UnpairAction(prefs, context, onUnpaired, showUnpairDialog)) { Text(stringResource(R.string.remove)) } },
            dismissButton = { TextButton(HideUnpairDialogAction(showUnpairDialog)) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

@Composable
private fun NoticeCard(title: Int, body: Int, button: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(title), fontWeight = FontWeight.Bold)
            Text(stringResource(body), style = MaterialTheme.typography.bodySmall)
            button()
        }
    }
}

@Composable
internal fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Medium)
    }
}

/** "Hiç" for 0, otherwise the local date and time. */
@Composable
internal fun formatTime(millis: Long): String =
    if (millis <= 0) stringResource(R.string.never)
    else SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(millis))

internal fun hasPhonePermission(context: Context) = isGranted(context, Manifest.permission.READ_PHONE_STATE)

internal fun isGranted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
