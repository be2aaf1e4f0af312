/*
 * Renders the device status card: rows for tenant, device name, last heartbeat time, battery level
 * and chosen SIM, then a row of two action buttons. The caller owns the heartbeat, SIM list and
 * dialog-visibility states, so reads here recompose when they change. Writes from the SIM button
 * flow back to the caller. The invoke operator extends ColumnScope, so it can only be called from
 * inside a column.
 */
package com.synolio.smsgateway

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.synolio.smsgateway.data.Prefs
import com.synolio.smsgateway.service.GatewayService
import com.synolio.smsgateway.util.DeviceInfo
import com.synolio.smsgateway.util.SimInfo
import com.synolio.smsgateway.worker.GatewayWorker

internal class DeviceInfoCard(
  private val prefs: Prefs, private val context: Context,
  private val lastHeartbeat: MutableState<Long>, private val sims: MutableState<List<SimInfo>>,
  private val phonePermission: ManagedActivityResultLauncher<String, Boolean>,
  private val showSimDialog: MutableState<Boolean>
) {
  @Composable
  operator fun ColumnScope.invoke() {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    InfoRow(stringResource(R.string.tenant_label), prefs.tenantName.ifBlank { "-" })
                    InfoRow(stringResource(R.string.device_label), prefs.deviceName.ifBlank { DeviceInfo.model() })
                    InfoRow(stringResource(R.string.last_seen_label), formatTime(lastHeartbeat.value))
                    // A null or negative battery reading shows "-"; a reading of 57 shows "57%".
                    InfoRow(stringResource(R.string.battery_label), DeviceInfo.batteryLevel(context)?.takeIf { it >= 0 }?.let { "$it%" } ?: "-")
                    // Picks the SIM whose subscription id equals the saved preference; this is
                    // null when nothing is saved or that SIM is no longer listed.
                    val selectedSim = sims.value.firstOrNull { it.subscriptionId == prefs.selectedSubscriptionId }
                    // Slots are shown 1-based, so slotIndex 0 is formatted as slot 1. Without a
                    // match, the permission hint appears only when the list is empty and
                    // READ_PHONE_STATE is missing; otherwise the automatic-SIM label is shown.
                    InfoRow(
                      stringResource(R.string.sim_label),
                      selectedSim?.let { "${it.carrier} · ${stringResource(R.string.sim_slot, it.slotIndex + 1)}" }
                        ?: if (sims.value.isEmpty() && !hasPhonePermission(context)) stringResource(R.string.sim_permission) else stringResource(R.string.sim_auto)
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                      // Without READ_PHONE_STATE this only requests the permission. A second tap
                      // after granting it loads the SIMs and opens the dialog.
                      OutlinedButton(onClick = {
                        if (!hasPhonePermission(context)) phonePermission.launch(Manifest.permission.READ_PHONE_STATE) else {
                          // Reloads the SIM list before showing the dialog, so the dialog lists
                          // the SIMs present now rather than a stale list.
                          sims.value = DeviceInfo.sims(context)
                          showSimDialog.value = true
                        }
                      }, shape = RoundedCornerShape(14.dp)) { Text(stringResource(R.string.sim_select)) }
                      // Refresh starts the gateway service and schedules the worker. It does not
                      // change lastHeartbeat itself, so the last-seen row updates only when the
                      // caller's state does.
                      OutlinedButton(onClick = {
                        GatewayService.start(context); GatewayWorker.schedule(context)
                      }, shape = RoundedCornerShape(14.dp)) { Text(stringResource(R.string.refresh)) }
                    }
    }
  }
}
