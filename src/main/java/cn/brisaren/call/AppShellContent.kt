/*
 * Draws the shell shown above every tab: a header whose subtitle joins the device name, the
 * account name and either a loading label or the relay state, then an optional update row, one
 * button per AndroidTab and, on the settings tab, a radio list of CallAudioMode values. The tab
 * choice travels as an Int ordinal: selectedTab comes in and onSelectTab goes out with
 * entry.ordinal, so the order of AndroidTab's entries ties the two together. No selection or audio
 * state is held here; the caller must pass new values back for anything to change. The body runs
 * inside a restart group, and an AppShellContentRestart holding every argument is registered so
 * the same call can be run again with a new composer.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The app shell above every tab: the brand header with this phone's and the account's names and
 * the online state, the update banner, the tabs (selectedTab is the selected tab's ordinal)
 * and, on the settings tab, the call audio mode. The call-screen parameters name nothing this app
 * has; the shell gets plain values for them.
 */
internal fun AppShellContent(
    updateResult: UpdateCheckResult?,
    showUpdate: Boolean,
    onUpdateClick: () -> Unit,
    onDismissUpdate: (String) -> Unit,
    isOnline: Boolean,
    isBusy: Boolean,
    onRefresh: () -> Unit,
    deviceName: String,
    accountName: String,
    isMuted: Boolean,
    audioMode: CallAudioMode?,
    isEncrypted: Boolean,
    isSIP: Boolean,
    hasAIVoice: Boolean,
    hasTTS: Boolean,
    isHDAudio: Boolean,
    onAudioMode: (CallAudioMode) -> Unit,
    onSpeaker: (Boolean) -> Unit,
    onHangup: () -> Unit,
    onAnswer: () -> Unit,
    onDecline: () -> Unit,
    onKeypad: () -> Unit,
    onTransfer: (String) -> Unit,
    onMute: () -> Unit,
    isHeld: Boolean,
    isRecording: Boolean,
    isVisible: Boolean,
    selectedTab: Int?,
    onSelectTab: (Int) -> Unit,
    onOpenHistory: () -> Unit,
    onOpenContacts: (String) -> Unit,
    onAddCall: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onClose: () -> Unit,
    onError: (String) -> Unit,
    relayState: RelayConnectionState?,
    `$changed`: Int,
    `$changed1`: Int,
    `$changed2`: Int,
    `$changed3`: Int,
    `$changed4`: Int,
    `$changed5`: Int,
    composer: Composer,
    `$force`: Int,
) {
    // Opens a restart group that endRestartGroup at the bottom must close, so nothing between the
    // two may return early.
    val restart = composer.startRestartGroup(-1517280978)
    (@Composable {
        // A null selectedTab reads as index 0, the first entry. An index past the end, such as 7
        // with three entries, or a negative one falls back to HOME through getOrElse.
        val selected = AndroidTab.entries.getOrElse(selectedTab ?: 0) { AndroidTab.HOME }
        Column(Modifier.fillMaxWidth()) {
            // Blank parts are filtered out before joining, so an empty account name gives two
            // parts and one separator, with no empty segment. While isBusy, the loading text takes
            // the place of the relay state label.
            BrandHeader(
                subtitle = listOf(deviceName, accountName, if (isBusy) "正在加载" else relayStateLabel(relayState))
                    .filter(String::isNotBlank).joinToString(" · "),
                online = isOnline,
                actionIcon = if (selected == AndroidTab.SETTINGS) R.drawable.home_icon_home else R.drawable.home_icon_history,
                actionDescription = if (selected == AndroidTab.SETTINGS) "返回首页" else "历史记录",
            ) {
                // On settings, the header button goes home through SettingsHeaderNavigation, and
                // the ordinal of the value it hands back is sent on. On any other tab it opens
                // history. The icon and description above switch on the same test.
                if (selected == AndroidTab.SETTINGS) SettingsHeaderNavigation.goHome { onSelectTab(it.ordinal) } else onOpenHistory()
            }
            // Only the Available case shows a row; null or any other result hides it, even when
            // showUpdate is true.
            val available = updateResult as? UpdateCheckResult.Available
            if (showUpdate && available != null) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("发现新版本 ${available.artifact.version}", Modifier.weight(1f), color = Blue)
                    TextButton(onUpdateClick) { Text("查看") }
                    // Ignore hands back the offered version string, not a plain flag.
                    TextButton({ onDismissUpdate(available.artifact.version) }) { Text("忽略", color = Muted) }
                }
            }
            Row(Modifier.fillMaxWidth()) {
                // One equally weighted button per entry, in enum order. The selected entry is
                // tinted Blue in both its icon and its label, and the rest are Muted.
                AndroidTab.entries.forEach { entry ->
                    TextButton({ onSelectTab(entry.ordinal) }, Modifier.weight(1f)) {
                        // getValue throws if an AppShell tab has no entry in TAB_ICONS, and the
                        // same holds for TAB_LABELS on the next line.
                        HomeIcon(TAB_ICONS.getValue(entry), null, tint = if (entry == selected) Blue else Muted)
                        Text(TAB_LABELS.getValue(entry), Modifier.padding(start = 4.dp), color = if (entry == selected) Blue else Muted)
                    }
                }
            }
            HorizontalDivider(color = Border)
            // The audio section needs both the settings tab and a non-null audioMode. With a null
            // mode nothing is drawn, not even the title or the second divider.
            if (selected == AndroidTab.SETTINGS && audioMode != null) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text("通话音频", color = Ink, style = MaterialTheme.typography.titleMedium)
                    CallAudioMode.entries.forEach { mode ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Each radio button sends its own mode. The mark only moves when the
                            // caller passes that mode back in as audioMode.
                            RadioButton(selected = mode == audioMode, onClick = { onAudioMode(mode) })
                            Text(mode.label, color = Ink)
                        }
                    }
                }
                HorizontalDivider(color = Border)
            }
        }
    } as (Composer, Int) -> Unit)(restart, 0)
    // When endRestartGroup returns a scope, that scope is given an AppShellContentRestart built
    // from every argument in the same order. Compose invokes it to run this function again without
    // its caller.
    restart.endRestartGroup()?.updateScope(
        AppShellContentRestart(
            updateResult, showUpdate, onUpdateClick, onDismissUpdate, isOnline, isBusy, onRefresh, deviceName,
            accountName, isMuted, audioMode, isEncrypted, isSIP, hasAIVoice, hasTTS, isHDAudio, onAudioMode,
            onSpeaker, onHangup, onAnswer, onDecline, onKeypad, onTransfer, onMute, isHeld, isRecording, isVisible,
            selectedTab, onSelectTab, onOpenHistory, onOpenContacts, onAddCall, onShare, onCopy, onClose, onError,
            relayState, `$changed`, `$changed1`, `$changed2`, `$changed3`, `$changed4`, `$changed5`,
        ),
    )
}

/**
 * Every AndroidTab entry needs a key in both maps, or drawing the tab row throws.
 */
private val TAB_LABELS = mapOf(AndroidTab.HOME to "首页", AndroidTab.HISTORY to "历史", AndroidTab.SETTINGS to "设置")
private val TAB_ICONS = mapOf(
    AndroidTab.HOME to R.drawable.home_icon_home,
    AndroidTab.HISTORY to R.drawable.home_icon_history,
    AndroidTab.SETTINGS to R.drawable.home_icon_settings,
)
