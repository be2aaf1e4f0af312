package com.synolio.smsgateway

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.synolio.smsgateway.api.ApiClient
import com.synolio.smsgateway.api.PairStart
import com.synolio.smsgateway.data.Prefs
import com.synolio.smsgateway.service.GatewayService
import com.synolio.smsgateway.worker.GatewayWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val PAIR_POLL_MS = 3_000L

/** Pairing by 6-digit code or QR; once started, the status is polled until it settles. */
@Composable
internal fun PairingScreen(prefs: Prefs, api: ApiClient, onPaired: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mode = remember { mutableStateOf("code") }
    val server = remember { mutableStateOf(BuildConfig.DEFAULT_API_BASE) }
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val tenant = remember { mutableStateOf("") }
    val session = remember { mutableStateOf(PairingSession("", 0, "")) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), PermissionResultHandler)
    // The QR carries {"base": ..., "token": ...}.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val qr = result.contents?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return@rememberLauncherForActivityResult
        val base = qr.optString("base")
        val token = qr.optString("token")
        if (base.isBlank() || token.isBlank()) {
            message.value = context.getString(R.string.pairing_failed)
            return@rememberLauncherForActivityResult
        }
        busy.value = true
        scope.launch {
            val key = deviceKeyRequest(prefs)
            showPairStart(context, base, withContext(Dispatchers.IO) { pairWithQr(api, base, token, key) }, message, busy, tenant, session)
        }
    }

    LaunchedEffect(session.value) {
        val current = session.value
        if (current.id == 0L) return@LaunchedEffect
        while (true) {
            delay(PAIR_POLL_MS)
            val (status, error) = withContext(Dispatchers.IO) { pairStatusRequest(api, current, deviceKeyRequest(prefs)) }
            if (status?.status == "pending") continue
            busy.value = false
            message.value = when (status?.status) {
                "approved" -> {
                    prefs.apiBase = status.apiBase ?: current.base
                    prefs.tenantName = status.tenantName.ifBlank { current.tenant }
                    prefs.deviceId = status.deviceId
                    prefs.deviceName = status.deviceName
                    prefs.pairingId = current.id
                    prefs.paired = true
                    GatewayWorker.schedule(context)
                    GatewayService.start(context)
                    onPaired()
                    context.getString(R.string.pairing_approved)
                }
                "rejected" -> context.getString(R.string.pairing_rejected)
                "expired" -> context.getString(R.string.pairing_expired)
                else -> error ?: context.getString(R.string.pairing_failed)
            }
            break
        }
    }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.hero_eyebrow), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        Text(stringResource(R.string.hero_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.hero_sub), style = MaterialTheme.typography.bodyMedium)
        TabRow(selectedTabIndex = if (mode.value == "qr") 1 else 0) {
            Tab(mode.value == "code", SelectCodeModeAction(mode), text = { Text(stringResource(R.string.pair_code_tab)) })
            Tab(mode.value == "qr", SelectQrModeAction(mode), text = { Text(stringResource(R.string.pair_qr_tab)) })
        }
        if (mode.value == "qr") {
            Text(stringResource(R.string.qr_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Button(ScanQrAction(context, permissionLauncher, scanLauncher, message), enabled = !busy.value) { Text(stringResource(R.string.qr_scan)) }
        } else {
            Text(stringResource(R.string.code_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(server.value, PairingServerSetter(server), Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.server_label)) }, singleLine = true)
            OutlinedTextField(
                code.value, CodeInputAction(code), Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.code_label)) },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            Button(
                PairingStartAction(context, scope, server, code, message, busy, prefs, api, tenant, session),
                Modifier.fillMaxWidth(), enabled = !busy.value,
            ) { Text(stringResource(R.string.pair_button)) }
        }
        if (busy.value) CircularProgressIndicator()
        if (tenant.value.isNotBlank()) Text(stringResource(R.string.pairing_tenant, tenant.value), fontWeight = FontWeight.Bold)
        if (message.value.isNotBlank()) Text(message.value)
        Text(stringResource(R.string.sms_only_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** Checks the server and code, then asks the back end to start pairing by code. */
internal fun startWithCode(
    context: Context,
    scope: CoroutineScope,
    server: MutableState<String>,
    code: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    prefs: Prefs,
    api: ApiClient,
    tenant: MutableState<String>,
    session: MutableState<PairingSession>,
) {
    val typed = server.value.trim()
    if (typed.isEmpty() || code.value.length != 6) {
        message.value = context.getString(R.string.code_hint)
        return
    }
    val normalized = if ("://" in typed) typed else "https://$typed"
    busy.value = true
    scope.launch {
        val key = deviceKeyRequest(prefs)
        showPairStart(context, normalized, withContext(Dispatchers.IO) { pairWithCode(api, normalized, key, code) }, message, busy, tenant, session)
    }
}

/** Shows the tenant and starts the status polling, or shows the back end's error. */
private fun showPairStart(
    context: Context,
    base: String,
    result: Pair<PairStart?, String?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    tenant: MutableState<String>,
    session: MutableState<PairingSession>,
) {
    val start = result.first
    if (start == null) {
        busy.value = false
        message.value = result.second ?: context.getString(R.string.pairing_failed)
        return
    }
    tenant.value = start.tenantName
    message.value = context.getString(R.string.pairing_wait)
    session.value = PairingSession(base, start.pairingId, start.tenantName)
}
