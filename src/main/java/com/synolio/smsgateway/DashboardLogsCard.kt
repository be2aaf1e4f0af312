/*
 * Shows a titled column of gateway log lines, preferring the live log state and falling back to
 * the stored logs in prefs. Only the first ten entries appear, each cut to two lines with an
 * ellipsis, and a placeholder text appears when both sources are empty.
 */
package com.synolio.smsgateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.synolio.smsgateway.data.Prefs

@Composable
fun DashboardLogsCard(logs: State<List<String>>, prefs: Prefs) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.logs_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // Reading logs.value inside the composable subscribes to it, so the card recomposes when
        // the live list changes.
        val visibleLogs = logs.value
        // Fall back to the persisted logs when the live state has none yet
        val showLogs = if (visibleLogs.isEmpty()) prefs.logs() else visibleLogs
        // With 25 entries, for example, entries 0 to 9 show and the rest are dropped.
        if (showLogs.isEmpty()) Text(stringResource(R.string.no_logs), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        else showLogs.take(10).forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
    }
}
