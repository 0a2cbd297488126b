package cn.brisaren.call

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal val Ink = Color(0xFF1F2329)
internal val Muted = Color(0xFF6B7280)
internal val Blue = Color(0xFF1E6FFF)
internal val Green = Color(0xFF16A34A)
internal val Border = Color(0xFFE5E7EB)

@Composable
internal fun HomeIcon(resId: Int, contentDescription: String?, modifier: Modifier = Modifier, tint: Color) {
    Icon(painterResource(resId), contentDescription, modifier.size(24.dp), tint)
}

@Composable
internal fun InfoLine(iconRes: Int, title: String, value: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        HomeIcon(iconRes, title, tint = Ink)
        Text(title, Modifier.padding(start = 10.dp).weight(1f), color = Muted)
        Text(value.orEmpty(), color = Ink, maxLines = 1)
    }
}

@Composable
internal fun PrimaryButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = Blue)) { Text(label) }
}

@Composable
internal fun StatusDot(active: Boolean) {
    Box(Modifier.size(10.dp).background(if (active) Green else Muted, CircleShape))
}

internal fun isDeviceSwitchExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

/** One device of the group: its name and state, and the activate action for this phone. */
@Composable
internal fun DeviceRow(
    device: PublicDevice,
    ownDeviceId: String?,
    relayState: RelayConnectionState,
    onActivate: (String) -> Unit,
) {
    val canActivate = ownDeviceId != null && canActivateFromAndroid(device, ownDeviceId, relayState)
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        StatusDot(device.online)
        Column(Modifier.padding(start = 10.dp).weight(1f)) {
            Text(device.name + if (device.deviceId == ownDeviceId) "（本机）" else "", color = Ink)
            Text(
                "${if (device.platform == "desktop") "电脑" else "手机"} · ${if (device.online) "在线" else "离线"}" +
                    if (device.active) " · 已激活" else "",
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (device.platform == "android") {
            @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
            TextButton(
                onClick = { onActivate(device.deviceId) },
                enabled = canActivate,
                content = DeviceRowLabel(canActivate) as @Composable RowScope.() -> Unit,
            )
        }
    }
}

@Composable
internal fun UpdateContent(
    updateResult: UpdateCheckResult?,
    updateBusy: Boolean,
    onCheckUpdate: () -> Unit,
    onDownloadUpdate: (UpdateArtifact) -> Unit,
    pendingInstall: Boolean,
    pendingInstallBusy: Boolean,
    onRetryInstall: () -> Unit,
) {
    if (!updateBusy) {
        when (updateResult) {
            is UpdateCheckResult.Available -> {
                Text("发现新版本 ${updateResult.artifact.version}", color = Blue)
                PrimaryButton("下载更新") { onDownloadUpdate(updateResult.artifact) }
            }
            is UpdateCheckResult.Current -> Text("已是最新版本（${updateResult.version}）", color = Muted)
            is UpdateCheckResult.Error -> Text("检查更新失败：${updateResult.message}", color = Muted)
            null -> Unit
        }
    }
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    TextButton(onClick = onCheckUpdate, enabled = !updateBusy, content = UpdateCheckButtonLabel(updateBusy) as @Composable RowScope.() -> Unit)
    if (pendingInstall) {
        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
        TextButton(onClick = onRetryInstall, enabled = !pendingInstallBusy, content = UpdateInstallButtonLabel(pendingInstallBusy) as @Composable RowScope.() -> Unit)
    }
}

/** The brand line at the top of the shell, with one action at its end. */
@Composable
internal fun BrandHeader(subtitle: String, online: Boolean, actionIcon: Int, actionDescription: String, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.mifan_logo), AndroidBrand.appName, Modifier.size(36.dp))
        Column(Modifier.padding(start = 10.dp).weight(1f)) {
            Text(AndroidBrand.appName, color = Ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusDot(online)
                Text(subtitle, Modifier.padding(start = 6.dp), color = Muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }
        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
        TextButton(onClick = onAction, content = BrandHeaderActionContent(actionIcon, actionDescription) as @Composable RowScope.() -> Unit)
    }
}

internal fun relayStateLabel(state: RelayConnectionState?): String = when (state) {
    RelayConnectionState.ONLINE -> "在线"
    RelayConnectionState.CONNECTING -> "连接中"
    RelayConnectionState.RECONNECTING -> "重新连接中"
    RelayConnectionState.AUTH_ERROR -> "身份已失效，请重新加入"
    RelayConnectionState.NOTIFICATION_PERMISSION_REQUIRED -> "需要通知权限才能保持连接"
    RelayConnectionState.STOPPED, null -> "未连接"
}

/** Starts the relay service with one more request for it, as MainActivity starts it. */
internal fun sendToRelay(context: Context, intent: Intent.() -> Unit) {
    if (!NotificationCapability.canPost(context, CallRelayService.CHANNEL_ID)) {
        RelayStatus.publish(RelayConnectionState.NOTIFICATION_PERMISSION_REQUIRED)
        return
    }
    ContextCompat.startForegroundService(context, Intent(context, CallRelayService::class.java).apply(intent))
}

/**
 * The app's root: the pairing entry while unpaired, otherwise the shell with its tabs. The shell
 * also stands while the local state loads.
 */
@Composable
internal fun BrisarenCallApp(
    store: AndroidTokenStore,
    startupResult: AndroidStartupResult?,
    onRefresh: () -> Unit,
    onStartRelay: () -> Unit,
    onRestartAfterPairing: () -> Unit,
    onLogout: () -> Unit,
    onRefreshCapabilities: () -> Unit,
    onActivateSelf: () -> Unit,
    onSendLocalCallback: (String) -> Unit,
    permissionRequestRevision: Int,
    permissionRequestNames: Set<String>,
    updateApi: UpdateApi,
    onStartupUiPhaseChanged: (StartupUiPhase) -> Unit,
) {
    val snapshot = (startupResult as? AndroidStartupResult.Loaded)?.snapshot
    val phase = when {
        startupResult == null -> StartupUiPhase.INTERACTIVE_SHELL
        snapshot == null -> StartupUiPhase.UNAVAILABLE
        snapshot.session == null -> StartupUiPhase.ACCESS_CODE
        else -> StartupUiPhase.PAIRED
    }
    LaunchedEffect(phase) { onStartupUiPhaseChanged(phase) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize(), color = Color.White) {
            Column(Modifier.fillMaxSize()) {
                PermissionRequestLine(permissionRequestRevision, permissionRequestNames)
                when (phase) {
                    StartupUiPhase.UNAVAILABLE -> Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("本地数据暂时不可用", color = Ink, style = MaterialTheme.typography.titleLarge)
                        PrimaryButton("重试", onClick = onRefresh)
                    }
                    StartupUiPhase.ACCESS_CODE -> PairingEntry(store, checkNotNull(snapshot), onRestartAfterPairing)
                    StartupUiPhase.INTERACTIVE_SHELL, StartupUiPhase.PAIRED -> PairedShell(
                        store, snapshot, onRefresh, onStartRelay, onRestartAfterPairing, onLogout,
                        onRefreshCapabilities, onActivateSelf, onSendLocalCallback, updateApi,
                    )
                }
            }
        }
    }
}

/** Names the permissions of the last request that are still not granted. */
@Composable
private fun PermissionRequestLine(revision: Int, names: Set<String>) {
    val context = LocalContext.current
    // Read again whenever the activity comes back, as it does from the permission dialog.
    val resumed = (context as LifecycleOwner).lifecycle.currentStateAsState().value
    val missing = remember(revision, names, resumed) {
        names.filter { ContextCompat.checkSelfPermission(context, it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
    }
    if (revision > 0 && missing.isNotEmpty()) {
        Text(
            "需要权限：" + missing.joinToString("、") { PERMISSION_LABELS[it] ?: it.substringAfterLast('.') },
            Modifier.fillMaxWidth().background(Border).padding(horizontal = 16.dp, vertical = 6.dp),
            color = Ink,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

private val PERMISSION_LABELS = mapOf(
    PermissionPreflight.POST_NOTIFICATIONS to "通知",
    PermissionPreflight.CALL_PHONE to "拨打电话",
    PermissionPreflight.SEND_SMS to "发送短信",
    PermissionPreflight.READ_PHONE_STATE to "读取电话状态",
)

@Composable
private fun PairedShell(
    store: AndroidTokenStore,
    snapshot: AndroidStartupSnapshot?,
    onRefresh: () -> Unit,
    onStartRelay: () -> Unit,
    onRestartAfterPairing: () -> Unit,
    onLogout: () -> Unit,
    onRefreshCapabilities: () -> Unit,
    onActivateSelf: () -> Unit,
    onSendLocalCallback: (String) -> Unit,
    updateApi: UpdateApi,
) {
    val context = LocalContext.current
    val tab = remember { mutableStateOf(AndroidTab.HOME) }
    val updateResult = remember { mutableStateOf<UpdateCheckResult>(UpdateCheckResult.Current(BuildConfig.VERSION_NAME)) }
    val updateBusy = remember { mutableStateOf(true) }
    val dismissedVersion = remember { mutableStateOf<String?>(null) }
    val relayState by RelayStatus.state.collectAsState()
    val devices by RelayStatus.devices.collectAsState()
    // The shell asks for the manifest once, so a newer version can show as a banner.
    LaunchedEffect(Unit) { launch(Dispatchers.IO) { checkForUpdate(updateApi, updateResult, updateBusy) } }
    val available = (updateResult.value as? UpdateCheckResult.Available)?.artifact
    val paired = snapshot?.pairedSession
    // A rename (here or on the computer) shows with the relay's presence; the snapshot's name until then.
    val deviceName = devices.firstOrNull { it.deviceId == paired?.deviceId }?.name ?: paired?.deviceName ?: snapshot?.deviceAlias?.name.orEmpty()
    // The service keeps the chosen mode in the store; the shell shows the choice at once.
    val audioMode = remember(snapshot?.callAudioMode) { mutableStateOf(snapshot?.callAudioMode) }
    val onCallAudioMode: (CallAudioMode) -> Unit = { mode ->
        audioMode.value = mode
        sendToRelay(context) { putExtra(CallRelayService.EXTRA_CALL_AUDIO_MODE, mode.name) }
    }
    Column(Modifier.fillMaxSize()) {
        AppShellContent(
            if (updateBusy.value) null else updateResult.value,
            available != null && available.version != dismissedVersion.value,
            { tab.value = AndroidTab.SETTINGS },
            { dismissedVersion.value = it },
            relayState == RelayConnectionState.ONLINE,
            snapshot == null,
            onRefresh,
            deviceName,
            paired?.username.orEmpty(),
            false,
            audioMode.value,
            false, false, false, false, false,
            onCallAudioMode,
            {}, {}, {}, {}, {}, {}, {},
            false, false, true,
            tab.value.ordinal,
            { tab.value = AndroidTab.entries[it] },
            { tab.value = AndroidTab.HISTORY },
            {}, {}, {}, {}, {}, {},
            relayState,
            0, 0, 0, 0, 0, 0, currentComposer, 0,
        )
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            when (tab.value) {
                AndroidTab.HOME -> HomeTab(store, snapshot, deviceName, relayState, onStartRelay, onRestartAfterPairing, onActivateSelf) {
                    tab.value = AndroidTab.SETTINGS
                }
                AndroidTab.HISTORY -> HistoryTab(snapshot, onSendLocalCallback)
                AndroidTab.SETTINGS -> SettingsTab(
                    store, snapshot, relayState, updateApi, updateResult, updateBusy,
                    onRefresh, onLogout, onRefreshCapabilities,
                ) { tab.value = it }
            }
        }
    }
}
