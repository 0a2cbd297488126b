/*
 * Draws the home screen from plain values. The column holds the title, the subtitle and the
 * caller's content slot, then a status block: the relay caption, another active phone, each
 * group's pairing id, a pending dial with its expiry, and the footer. The caption turns Green only
 * when ONLINE. Only STOPPED and NOTIFICATION_PERMISSION_REQUIRED bring up a connect button, which
 * calls onRefresh. Like the other screens, it runs in a restart group and registers a
 * HomeContentRestart holding all its arguments.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The home screen: the panel of this phone (content), the relay state (caption), another active
 * phone, the group's permanent pairing id, the pending call and the status lines (footer), and a
 * reconnect while the relay is down. The call-answer parameters name nothing this app has.
 */
internal fun HomeContent(
    title: String,
    subtitle: String,
    hint: String,
    caption: String,
    relayState: RelayConnectionState,
    phoneStatus: ActivePhoneStatus,
    devices: List<PublicDevice>,
    groups: List<GroupInfo>,
    pendingCall: PendingCall?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSettings: () -> Unit,
    onDeviceClick: (String) -> Unit,
    onAction: () -> Unit,
    onAnswer: (String) -> Unit,
    onReject: (String) -> Unit,
    content: @Composable () -> Unit,
    footer: String,
    `$changed`: Int,
    `$changed1`: Int,
    `$changed2`: Int,
    composer: Composer,
    `$force`: Int,
) {
    val restart = composer.startRestartGroup(-1306514930)
    (@Composable {
        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = Ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(subtitle, color = Muted)
            content()
            HorizontalDivider(color = Border)
            Text("连接状态：$caption", color = if (relayState == RelayConnectionState.ONLINE) Green else Muted)
            // Only a non-null otherActiveName adds this line, and its online flag is read only in
            // that case.
            phoneStatus.otherActiveName?.let { name ->
                Text("当前激活手机：$name（${if (phoneStatus.otherActiveOnline) "在线" else "离线"}）", color = Ink)
            }
            // Draws one line per group in the list; HomeTab passes at most one.
            groups.forEach { Text("设备组编号：${it.pairingId}", color = Muted) }
            pendingCall?.let {
                Text(
                    "待处理拨号：${PhoneSafety.displayNumber(it.phoneNumber)}，有效至 ${formatHistoryTime(it.expiresAt)}",
                    color = Blue,
                )
            }
            // A blank footer draws nothing. HomeTab builds a blank one when there is neither a
            // direct-call request nor an SMS status.
            if (footer.isNotBlank()) Text(footer, color = Ink)
            // Only these two states show the button, unlike the device switch screen, which offers
            // reconnect for every state except ONLINE.
            if (relayState == RelayConnectionState.STOPPED || relayState == RelayConnectionState.NOTIFICATION_PERMISSION_REQUIRED) {
                PrimaryButton("连接电脑", onClick = onRefresh)
            }
        }
    } as (Composer, Int) -> Unit)(restart, 0)
    restart.endRestartGroup()?.updateScope(
        HomeContentRestart(
            title, subtitle, hint, caption, relayState, phoneStatus, devices, groups, pendingCall, onBack, onRefresh,
            onSettings, onDeviceClick, onAction, onAnswer, onReject, content, footer, `$changed`, `$changed1`, `$changed2`,
        ),
    )
}
