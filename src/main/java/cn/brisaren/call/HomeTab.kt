/*
 * Builds the home tab from RelayStatus flows and picks between the home screen and the device
 * switch screen with a local showSwitch flag. The device list, group, pending call, direct-call
 * permission and SMS status are collected here and passed down as plain values. The device switch
 * screen keeps its own short-lived state for the access code and new-group forms. It launches
 * their work on a coroutine scope tied to the composition. Both screens are called positionally
 * with the current composer and zero for the remaining Int words.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/** HOME: this phone, its group and computer, or the device switch screen opened from it. */
@Composable
internal fun HomeTab(
    store: AndroidTokenStore,
    snapshot: AndroidStartupSnapshot?,
    deviceName: String,
    relayState: RelayConnectionState,
    onStartRelay: () -> Unit,
    onRestartAfterPairing: () -> Unit,
    onActivateSelf: () -> Unit,
    onSettings: () -> Unit,
) {
    val devices by RelayStatus.devices.collectAsState()
    val group by RelayStatus.group.collectAsState()
    val pendingCall by RelayStatus.pendingCall.collectAsState()
    val permission by RelayStatus.pendingDirectCallPermission.collectAsState()
    val smsStatus by RelayStatus.smsStatus.collectAsState()
    val showSwitch = remember { mutableStateOf(false) }
    val ownId = snapshot?.session?.deviceId.orEmpty()
    // A plain call rather than a collected flow, so its result is recomputed only when something
    // else triggers a recomposition.
    val phoneStatus = RelayStatus.activePhoneStatus(ownId)
    val computerName = computerDisplayName(devices)
    // While showSwitch is set the home screen is not drawn at all. The trailing lambda is the back
    // action and clears the flag.
    if (showSwitch.value) {
        DeviceSwitch(store, snapshot, relayState, phoneStatus, devices, group, pendingCall, onStartRelay, onRestartAfterPairing, onActivateSelf) {
            showSwitch.value = false
        }
        return
    }
    // Arguments follow HomeContent's order exactly. They are an empty hint, no-op back, answer and
    // reject handlers, onStartRelay as the refresh action, onActivateSelf as the action, and a
    // device click that opens the switch screen.
    HomeContent(
        "当前设备",
        deviceGroupDisplayName(group?.displayName),
        "",
        relayStateLabel(relayState),
        relayState,
        phoneStatus,
        devices,
        listOfNotNull(group?.let { GroupInfo(it.pairingId, it.displayName, it.updatedAt) }),
        pendingCall,
        {},
        onStartRelay,
        onSettings,
        { showSwitch.value = true },
        onActivateSelf,
        {},
        {},
        {
            Column(Modifier.fillMaxWidth()) {
                // own is null while the relay's device list has no entry with this phone's id.
                HomeContentOutlinePanel(
                    isActive = phoneStatus.ownActive,
                    own = devices.firstOrNull { it.deviceId == ownId },
                    deviceId = ownId,
                    deviceName = deviceName,
                    isOnline = relayState == RelayConnectionState.ONLINE,
                    relayState = relayState,
                    onActivateSelf = onActivateSelf,
                    groupName = group?.displayName,
                    computerName = computerName,
                    onOpenDeviceSwitch = { showSwitch.value = true },
                )
            }
        },
        listOfNotNull(
            permission?.let { "电脑请求直接拨打 ${PhoneSafety.displayNumber(it.phoneNumber)}，需要授予通话权限" },
            smsStatus?.let { "短信状态：${SMS_STATUS_LABELS.getValue(it.status)}" },
        ).joinToString("\n"),
        0, 0, 0, currentComposer, 0,
    )
}

/**
 * Every SmsDeliveryStatus that reaches the footer needs a label here, because getValue throws on a
 * missing key.
 */
private val SMS_STATUS_LABELS = mapOf(
    SmsDeliveryStatus.SENT to "已交给系统发送",
    SmsDeliveryStatus.DELIVERED to "已送达",
    SmsDeliveryStatus.FAILED to "发送失败",
    SmsDeliveryStatus.DELIVERY_FAILED to "送达失败",
)

/** The device switch screen with the group's sections: devices, a new access code, a new group. */
@Composable
private fun DeviceSwitch(
    store: AndroidTokenStore,
    snapshot: AndroidStartupSnapshot?,
    relayState: RelayConnectionState,
    phoneStatus: ActivePhoneStatus,
    devices: List<PublicDevice>,
    group: RelayGroup?,
    pendingCall: PendingCall?,
    onStartRelay: () -> Unit,
    onRestartAfterPairing: () -> Unit,
    onActivateSelf: () -> Unit,
    onBack: () -> Unit,
) {
    // This state is remembered only while the switch screen is shown. Closing it drops an issued
    // code, any errors and a half-typed group name.
    val scope = rememberCoroutineScope()
    val expanded = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf<GroupAccessCode?>(null) }
    val codeError = remember { mutableStateOf<String?>(null) }
    val codeBusy = remember { mutableStateOf(false) }
    val newGroupName = remember { mutableStateOf("") }
    val createError = remember { mutableStateOf<String?>(null) }
    val createBusy = remember { mutableStateOf(false) }
    val ownId = snapshot?.session?.deviceId
    // Only devices whose platform is exactly "android" count as phones, both for the list and for
    // the collapse limit. The count line still uses every device.
    val phones = devices.filter { it.platform == "android" }
    // Collapsed, the list shows the first COLLAPSED_DEVICES phones. With five phones, three show,
    // and the toggle appears because 5 > 3.
    val visible = if (isDeviceSwitchExpanded(expanded)) phones else phones.take(COLLAPSED_DEVICES)
    // Selecting a device has an effect only for this phone's own id, which activates it; any other
    // id does nothing.
    val onSelect: (String) -> Unit = { id -> if (id == ownId) onActivateSelf() }
    DeviceSwitchContent(
        "设备切换",
        deviceGroupDisplayName(group?.displayName),
        relayState,
        phoneStatus,
        pendingCall,
        devices,
        onBack,
        onStartRelay,
        {
            @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
            Column(content = DeviceSwitchInfoLines(group?.displayName, computerDisplayName(devices)) as @Composable ColumnScope.() -> Unit)
            HorizontalDivider(color = Border)
            @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
            Column(content = DeviceSwitchDeviceList(visible, ownId, relayState, onSelect) as @Composable ColumnScope.() -> Unit)
            if (phones.size > COLLAPSED_DEVICES) {
                @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                TextButton(onClick = { expanded.value = !expanded.value }, content = DeviceSwitchExpandButton(expanded) as @Composable RowScope.() -> Unit)
            }
        },
        {
            // The code and new-group sections need a paired session; without one the extra slot
            // stays empty.
            val session = snapshot?.pairedSession
            if (session != null) {
                HorizontalDivider(color = Border)
                Column {
                    GroupCodeContent(code.value, codeBusy.value) {
                        // Busy is set before launching, so the button is disabled at once.
                        // generateGroupLinkCode is handed the holders for the code, the error and
                        // busy, and writes its outcome into them.
                        codeBusy.value = true
                        codeError.value = null
                        scope.launch { generateGroupLinkCode(session, code, codeError, codeBusy) }
                    }(this)
                    codeError.value?.let { Text(it, color = Blue) }
                }
                HorizontalDivider(color = Border)
                Column {
                    CreateGroupContent(newGroupName, createBusy.value) { name ->
                        createBusy.value = true
                        createError.value = null
                        // The store's current snapshot, so that a rename made since the app loaded its own is kept.
                        scope.launch { runGroupCreation(session, name, store, store.loadStartupSnapshot(), onRestartAfterPairing, createError, createBusy) }
                    }(this)
                    createError.value?.let { Text(it, color = Blue) }
                }
            }
        },
        onSelect,
        0, 0, 0, currentComposer, 0,
    )
}

/**
 * How many phones the list shows before it is expanded.
 */
private const val COLLAPSED_DEVICES = 3
