package cn.brisaren.call

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SETTINGS: version and update, logout, this device's name, direct calling, direct SMS and its SIM
 * slot, and the connection rows. A changed switch is stored, the snapshot reloaded (which asks for
 * a newly needed permission) and the relay restarted so the service and its hello follow it.
 */
@Composable
internal fun SettingsTab(
    store: AndroidTokenStore,
    snapshot: AndroidStartupSnapshot?,
    relayState: RelayConnectionState,
    updateApi: UpdateApi,
    updateResult: MutableState<UpdateCheckResult>,
    updateBusy: MutableState<Boolean>,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onRefreshCapabilities: () -> Unit,
    onNavigate: (AndroidTab) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pendingInstall = remember { mutableStateOf(false) }
    val pendingInstallBusy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    // Read again whenever the activity comes back, as it does from the installer.
    val resumed = (context as LifecycleOwner).lifecycle.currentStateAsState().value
    LaunchedEffect(resumed) {
        pendingInstall.value = withContext(Dispatchers.IO) { updateApi.hasPendingInstall(context) }
        if (!pendingInstall.value) note.value = null
    }
    val devices by RelayStatus.devices.collectAsState()
    val group by RelayStatus.group.collectAsState()
    SettingsContent(
        "设置",
        deviceGroupDisplayName(group?.displayName),
        BuildConfig.VERSION_NAME,
        relayState,
        if (updateBusy.value) null else updateResult.value,
        pendingInstall.value,
        {
            updateBusy.value = true
            scope.launch(Dispatchers.IO) { checkForUpdate(updateApi, updateResult, updateBusy) }
        },
        { url ->
            val artifact = (updateResult.value as? UpdateCheckResult.Available)?.artifact?.takeIf { it.url == url }
            if (artifact != null) scope.launch {
                note.value = withContext(Dispatchers.IO) {
                    runCatching { updateApi.download(context, artifact) }
                        .fold({ "正在下载 ${artifact.version}，完成后自动安装" }, { userFacingError(it.message, "下载失败，请稍后重试") })
                }
                pendingInstall.value = withContext(Dispatchers.IO) { updateApi.hasPendingInstall(context) }
            }
        },
        updateBusy.value,
        pendingInstallBusy.value,
        {},
        {},
        {},
        onLogout,
        {
            pendingInstallBusy.value = true
            scope.launch(Dispatchers.IO) { retryPendingInstall(updateApi, store, pendingInstallBusy, pendingInstall) }
        },
        {},
        {},
        note.value,
        { SettingsHeaderNavigation.goHome(onNavigate) },
        0, 0, 0, currentComposer, 0,
    )
    if (snapshot == null) return
    val paired = snapshot.pairedSession
    val deviceName = remember(paired?.deviceName) { mutableStateOf(paired?.deviceName ?: snapshot.deviceAlias.name) }
    val editedName = remember(deviceName.value) { mutableStateOf(deviceName.value) }
    HorizontalDivider(color = Border)
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    Column(
        Modifier.padding(vertical = 8.dp),
        content = DeviceInfoColumnContent(
            group?.displayName, computerDisplayName(devices), editedName, deviceName.value,
            { name ->
                // The service stores the name with its time and sends device.rename to the computer.
                deviceName.value = name
                sendToRelay(context) { putExtra(CallRelayService.EXTRA_DEVICE_NAME, name) }
            },
            snapshot.session?.deviceId.orEmpty(), relayState,
        ) as @Composable ColumnScope.() -> Unit,
    )
    HorizontalDivider(color = Border)
    val change: (suspend () -> Unit) -> Unit = { write ->
        scope.launch {
            withContext(Dispatchers.IO) { write() }
            onRefresh()
            onRefreshCapabilities()
        }
    }
    SettingSwitch("直接拨号", "电脑拨号时由本机直接呼出，需要通话权限", snapshot.directCallEnabled) { enabled ->
        change { store.setDirectCallEnabled(enabled) }
    }
    SettingSwitch("直接发短信", "电脑发短信时由本机直接发送，需要短信权限", snapshot.directSmsEnabled) { enabled ->
        change { store.setDirectSmsEnabled(enabled) }
    }
    if (snapshot.directSmsEnabled) {
        Text("发短信用的 SIM 卡", color = Ink)
        listOf(null, 0, 1).forEach { slot ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = snapshot.preferredSimSlot == slot, onClick = { change { store.setPreferredSimSlot(slot) } })
                Text(if (slot == null) "系统默认" else "卡 ${slot + 1}", color = Ink)
            }
        }
    }
    HorizontalDivider(color = Border)
    connectionSettingsRows(relayState).forEach { row ->
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(row.icon, color = Blue)
            Column(Modifier.padding(start = 10.dp).weight(1f)) {
                Text(row.title, color = Ink)
                Text(row.description, color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            Text(row.value, color = if (relayState == RelayConnectionState.ONLINE) Green else Muted)
        }
    }
}

@Composable
private fun SettingSwitch(title: String, description: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink)
            Text(description, color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked, onChange)
    }
}
