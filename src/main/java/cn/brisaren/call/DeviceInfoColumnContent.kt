/*
 * Builds the device details shown inside a column: group and computer lines, an editable device
 * name with a save button, a shortened device ID and the relay status. The name field reads and
 * writes the caller-owned editedName state, so edits survive between invocations, and the save
 * button compares it with deviceName. The composer must be non-null, since invoke dereferences it.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class DeviceInfoColumnContent(
    private val groupName: String?,
    private val computerName: String?,
    private val editedName: MutableState<String>,
    private val deviceName: String,
    private val onDeviceNameSave: (String) -> Unit,
    private val deviceId: String,
    private val relayState: RelayConnectionState,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer?, `$changed`: Int) {
        (@Composable {
        // A null or blank group name falls back to the same text as the line's label.
        InfoLine(R.drawable.home_icon_group, "设备组", groupName?.takeIf(String::isNotBlank) ?: "设备组")
        InfoLine(R.drawable.home_icon_computer, "当前电脑", computerName)
        // Input is capped at 100 characters.
        OutlinedTextField(editedName.value, { editedName.value = it.take(100) }, Modifier.fillMaxWidth(), label = { Text("设备名称") }, singleLine = true)
        // Enabled only when the trimmed input is non-empty and differs from deviceName; for
        // example, "  Desk " against "Desk" stays disabled. The saved value is trimmed the same
        // way.
        OutlinedButton(
            { onDeviceNameSave(editedName.value.trim()) },
            Modifier.fillMaxWidth(),
            enabled = editedName.value.trim().isNotEmpty() && editedName.value.trim() != deviceName,
        ) { Text("保存设备名称") }
        // Only the first eight characters are shown, uppercased; a shorter ID is shown whole.
        Text("设备编号：${deviceId.take(8).uppercase()}", color = Muted)
        // Any state other than ONLINE shows the offline text in Muted.
        Text("●  ${if (relayState == RelayConnectionState.ONLINE) "在线" else "离线"}", color = if (relayState == RelayConnectionState.ONLINE) Green else Muted)
        } as (Composer, Int) -> Unit)(composer!!, 0)
    }
}
