/*
 * Lays out the device switch screen in one spaced column. It shows a back button beside the title
 * and subtitle, a line naming the active phone, the device count, any pending dial, the caller's
 * content slot, a reconnect button while the relay is not ONLINE, and finally the extra slot. All
 * state arrives as arguments, and clicks go back out through onBack and onRefresh. The body runs
 * in a restart group, and a DeviceSwitchContentRestart with the same arguments is registered so it
 * can run again.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The device switch screen: back to home, which phone is active, the group and device sections
 * (content) and the group's own actions (extra). onSelect activates a device by id.
 */
internal fun DeviceSwitchContent(
    title: String,
    subtitle: String,
    relayState: RelayConnectionState,
    phoneStatus: ActivePhoneStatus,
    pendingCall: PendingCall?,
    devices: List<PublicDevice>,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    content: @Composable () -> Unit,
    extra: @Composable () -> Unit,
    onSelect: (String) -> Unit,
    `$changed`: Int,
    `$changed1`: Int,
    `$changed2`: Int,
    composer: Composer,
    `$force`: Int,
) {
    val restart = composer.startRestartGroup(-988134016)
    (@Composable {
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onBack) { HomeIcon(R.drawable.home_icon_back, "返回", tint = Ink) }
                Column {
                    Text(title, color = Ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(subtitle, color = Muted)
                }
            }
            // The colour depends on ownActiveOnline alone, so another phone shown as online still
            // stays in Ink.
            Text(
                when {
                    // ownActive is checked first, so when this phone is active any other active
                    // name is ignored. Each branch reads its own online flag.
                    phoneStatus.ownActive -> "本机是当前激活手机${if (phoneStatus.ownOnline) "（在线）" else "（离线）"}"
                    phoneStatus.otherActiveName != null ->
                        "当前激活手机：${phoneStatus.otherActiveName}${if (phoneStatus.otherActiveOnline) "（在线）" else "（离线）"}"
                    else -> "暂无激活手机"
                },
                color = if (phoneStatus.ownActiveOnline) Green else Ink,
            )
            // Counts every device in the list passed in, not only phones.
            Text("组内共 ${devices.size} 台设备", color = Muted)
            pendingCall?.let { Text("待处理拨号：${PhoneSafety.displayNumber(it.phoneNumber)}", color = Blue) }
            content()
            // Any state other than ONLINE offers reconnect. The home screen's connect button
            // appears only for STOPPED and NOTIFICATION_PERMISSION_REQUIRED.
            if (relayState != RelayConnectionState.ONLINE) TextButton(onRefresh) { Text("重新连接", color = Blue) }
            extra()
        }
    } as (Composer, Int) -> Unit)(restart, 0)
    restart.endRestartGroup()?.updateScope(
        DeviceSwitchContentRestart(
            title, subtitle, relayState, phoneStatus, pendingCall, devices, onBack, onRefresh, content, extra, onSelect,
            `$changed`, `$changed1`, `$changed2`,
        ),
    )
}
