/*
 * Shows the signed-in account's call and SMS history in one of two ways: a searchable list grouped
 * by phone number, or one number's detail with an editable note. History is read through a
 * HistoryScope built from a hash of server URL, username and server instance id. HistoryRuntime
 * supplies that scope's state flow and reloads it whenever the scope or
 * RelayStatus.historyRevision changes. Tapping a row stores its number in selected, and the detail
 * stays up while that number still matches a group. A saved note is forwarded to CallRelayService
 * together with the scope hash.
 */
package cn.brisaren.call

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** HISTORY: the numbers of this account's calls and SMS, newest first, or one number's detail. */
@Composable
internal fun HistoryTab(snapshot: AndroidStartupSnapshot?, onSendLocalCallback: (String) -> Unit) {
    val session = snapshot?.session
    // Until a session exists nothing else is built, so the runtime and scope below never exist
    // without one.
    if (session == null) {
        Text("正在加载…", color = Muted)
        return
    }
    val context = LocalContext.current
    val coroutines = rememberCoroutineScope()
    // The runtime is made once and kept across recompositions. The scope is rebuilt only when the
    // session object changes.
    val runtime = remember { HistoryRuntime.process(context) }
    val scope = remember(session) { HistoryScope(AccountScope.hash(session.serverUrl, session.username, session.serverInstanceId)) }
    // Keyed on scope, so a different account switches to that scope's flow instead of still
    // collecting the old one.
    val state by remember(scope) { runtime.state(scope) }.collectAsState()
    val revision by RelayStatus.historyRevision.collectAsState()
    // Loads on entry and again whenever the scope or the revision changes.
    LaunchedEffect(scope, revision) { runtime.load(scope) }
    val query = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<String?>(null) }
    // If a reload drops the selected number, group becomes null and the list shows again, although
    // selected still holds the old number.
    val group = state.groups.firstOrNull { it.phoneNumber == selected.value }
    if (group != null) {
        // The draft note resets whenever the number or its stored note changes, so a stored note
        // that arrives later replaces unsaved edits.
        val note = remember(group.phoneNumber, group.primaryNote) { mutableStateOf(group.primaryNote) }
        TextButton({ selected.value = null }) { HomeIcon(R.drawable.home_icon_back, "返回", tint = Ink); Text("返回", color = Ink) }
        Column {
            HistoryNoteContent(group, note, { phone, value ->
                coroutines.launch {
                    // The saved note goes to the relay service, which sends it to the computer.
                    val saved = runtime.updatePrimaryNote(scope, phone, value).await()
                    // Only an Applied result is forwarded; any other outcome sends nothing to the
                    // relay service.
                    if (saved is HistoryOperationResult.Applied) {
                        sendToRelay(context) {
                            action = CallRelayService.ACTION_NOTE_UPDATE
                            putExtra(CallRelayService.EXTRA_NOTE_PHONE, saved.value.phoneNumber)
                            putExtra(CallRelayService.EXTRA_NOTE_VALUE, saved.value.note)
                            putExtra(CallRelayService.EXTRA_NOTE_UPDATED_AT, saved.value.updatedAt)
                            putExtra(CallRelayService.EXTRA_NOTE_SCOPE_HASH, scope.hash)
                        }
                    }
                }
            }, onSendLocalCallback)(this)
        }
        state.failure?.let { Text(it.userMessage, color = Blue) }
        group.activities.forEach { activity ->
            HorizontalDivider(color = Border)
            Text(
                "${if (activity.action == HistoryAction.CALL) "拨号" else "短信"} · ${formatHistoryTime(activity.occurredAt)} · ${historyActivityStatus(activity)}",
                Modifier.padding(vertical = 6.dp),
                color = Ink,
            )
        }
        // Returning here keeps the search field and the list from drawing under the detail.
        return
    }
    OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth().padding(vertical = 8.dp), label = { Text("搜索号码或备注") }, singleLine = true)
    state.failure?.let { Text(it.userMessage, color = Blue) }
    // The filter runs on every recomposition with the current query. An empty result shows the
    // loading text or "no records" depending only on state.loading, even when the query alone hid
    // every group.
    val shown = state.groups.filter { historyGroupMatches(it, query.value) }
    if (shown.isEmpty()) Text(if (state.loading) "正在加载…" else "暂无记录", color = Muted)
    shown.forEach { item ->
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).clickable { selected.value = item.phoneNumber }) {
                Text(PhoneSafety.displayNumber(item.phoneNumber), color = Ink, style = MaterialTheme.typography.titleMedium)
                if (item.primaryNote.isNotBlank()) Text(item.primaryNote, color = Ink)
                Text(historyActivitySummary(item.latestActivity), color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            // Pinning sends the opposite of the row's current pinned flag. The label changes only
            // once the runtime's state reflects the change.
            TextButton({ runtime.setPinned(scope, item.phoneNumber, !item.pinned) }) { HistoryListRowPinnedLabel(item) }
        }
        HorizontalDivider(color = Border)
    }
}
