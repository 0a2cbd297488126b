/*
 * Builds a device summary panel as stacked rows in a Column. The first row shows the current phone
 * and a disabled activation badge. The second shows the device group and computer, with a switch
 * button. The third combines online and activation status. While the phone is inactive, an
 * activation button follows. The panel keeps no state of its own, and user actions leave only
 * through onOpenDeviceSwitch and onActivateSelf.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.HomeContentOutlinePanel(
    isActive: Boolean,
    own: PublicDevice?,
    deviceId: String,
    deviceName: String,
    isOnline: Boolean,
    relayState: RelayConnectionState,
    onActivateSelf: () -> Unit,
    groupName: String?,
    computerName: String,
    onOpenDeviceSwitch: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        HomeIcon(R.drawable.home_icon_phone, "当前手机", Modifier.size(24.dp), Ink)
        // The fixed 94dp label column keeps the value text aligned across rows, while the weighted
        // value text takes whatever width remains.
        Text("当前手机", modifier = Modifier.width(94.dp).padding(start = 10.dp), color = Ink, style = MaterialTheme.typography.bodyLarge)
        Text(deviceName, modifier = Modifier.weight(1f), color = Ink, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
        // Disabled button used only as an activation status badge
        OutlinedButton(onClick = { }, modifier = Modifier.height(36.dp), enabled = false, contentPadding = PaddingValues(horizontal = 8.dp)) { HomeContentActiveButtonLabel(isActive) }
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        HomeIcon(R.drawable.home_icon_computer, "设备组", Modifier.size(24.dp), Ink)
        Text("设备组", modifier = Modifier.width(94.dp).padding(start = 10.dp), color = Ink, style = MaterialTheme.typography.bodyLarge)
        // Null, empty or whitespace-only group names fall back to the default group label:
        // groupName "  " trims to empty and shows "默认设备组 · " followed by computerName.
        Text(("${groupName?.trim()?.takeIf(String::isNotEmpty) ?: "默认设备组"} · $computerName"), modifier = Modifier.weight(1f), color = Ink, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
        TextButton(onClick = onOpenDeviceSwitch, modifier = Modifier.height(36.dp), contentPadding = PaddingValues(horizontal = 4.dp)) { Text("切换↗", color = Blue) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot and text turn green only when the phone is both online and active, so an online
        // but inactive phone still shows muted.
        StatusDot(isOnline && isActive)
        Text("${if (isOnline) "在线" else "离线"} · ${if (isActive) "已激活" else "未激活"}", modifier = Modifier.padding(start = 8.dp), color = if (isOnline && isActive) Green else Muted, style = MaterialTheme.typography.bodyLarge)
    }
    if (!isActive) {
        // Fall back to a device built from local info when this phone isn't listed yet
        val device = own ?: PublicDevice(deviceId, "android", deviceName, isOnline, false, isActive, null)
        // canActivateFromAndroid receives either the listed device or the local fallback, together
        // with deviceId and relayState, and its result becomes the button's second argument.
        PrimaryButton("激活本机", canActivateFromAndroid(device, deviceId, relayState), onActivateSelf)
    }
}
