/*
 * Turns relay connection state, device lists and call or SMS history into the Chinese labels and
 * yes/no decisions that the Android UI shows. The functions are pure and share no state.
 * historyActivitySummary combines formatRelativeHistoryTime with historyActivityStatus.
 * historyGroupMatches searches the same status text, so a search finds what the user sees.
 */
package cn.brisaren.call

import java.time.Instant

internal fun connectionSettingsRows(relayState: RelayConnectionState): List<AndroidConnectionSettingRow> {
    // Both rows use this one value, so they always show the same state, and CONNECTING and
    // RECONNECTING share one label. The when has no else branch, so a new RelayConnectionState
    // constant will not compile until it is mapped here.
    val value = when (relayState) {
        RelayConnectionState.ONLINE -> "运行中"
        RelayConnectionState.CONNECTING,
        RelayConnectionState.RECONNECTING,
        -> "连接中"
        RelayConnectionState.AUTH_ERROR -> "需重新加入"
        RelayConnectionState.NOTIFICATION_PERMISSION_REQUIRED -> "需通知权限"
        RelayConnectionState.STOPPED -> "未运行"
    }
    return listOf(
        AndroidConnectionSettingRow(
            icon = "▣",
            title = "息屏保持连接",
            description = "连接服务运行期间由前台服务保持",
            value = value,
        ),
        AndroidConnectionSettingRow(
            icon = "▤",
            title = "后台运行",
            description = "通过前台服务维持连接，受系统省电策略影响",
            value = value,
        ),
    )
}

internal fun deviceGroupDisplayName(displayName: String?): String {
    // A null, empty or whitespace-only name falls back to the default group label, and any other
    // name is trimmed, so "  Home " becomes "设备组：Home".
    val name = displayName?.trim()?.takeUnless { it.isEmpty() } ?: return "设备组：默认设备组"
    return "设备组：$name"
}

internal fun computerDisplayName(devices: List<PublicDevice>): String {
    val desktop = devices.firstOrNull { it.platform == "desktop" && it.online }
    // The first online desktop wins if its trimmed name is non-blank. Otherwise the first desktop
    // of any status is tried, and then the generic label.
    return desktop?.name?.trim()?.takeUnless { it.isEmpty() } ?: devices.firstOrNull { it.platform == "desktop" }?.name?.trim()?.takeUnless { it.isEmpty() } ?: "电脑"
}

/**
 * Only this phone's own entry qualifies, and only while it is online and inactive and the relay is
 * ONLINE.
 */
internal fun canActivateFromAndroid(
    device: PublicDevice,
    ownDeviceId: String,
    relayState: RelayConnectionState,
): Boolean = device.platform == "android" &&
    device.deviceId == ownDeviceId &&
    device.online &&
    !device.active &&
    relayState == RelayConnectionState.ONLINE

/**
 * A blank query matches every group. Otherwise the trimmed query is matched as a case-insensitive
 * substring of the raw number, the formatted number, the primary note, and each activity's note
 * and status label.
 */
internal fun historyGroupMatches(group: HistoryGroup, query: String): Boolean = query.trim().let { needle ->
    needle.isEmpty() || (
        sequenceOf(
            group.phoneNumber,
            PhoneSafety.displayNumber(group.phoneNumber),
            group.primaryNote,
        ) + group.activities.asSequence().flatMap { sequenceOf(it.note, historyActivityStatus(it)) }
    ).any { it.contains(needle, ignoreCase = true) }
}

internal fun historyActivityStatus(activity: HistoryActivity): String = when (activity.action) {
    // The result is trimmed and lowercased first, so " Accepted " maps like "accepted", and any
    // unlisted value gets the unknown label.
    HistoryAction.CALL -> when (activity.result.trim().lowercase()) {
        "queued" -> "已排队"
        "offline" -> "设备离线"
        "accepted" -> "通话已完成"
        "rejected" -> "已拒绝"
        "expired" -> "已过期"
        "failed" -> "处理失败"
        "requires_confirmation" -> "等待确认"
        else -> "通话结果未知"
    }
    // Every SMS activity gets this same label whatever its result.
    HistoryAction.SMS -> "未记录模板"
}

/**
 * A null activity yields the placeholder. Passing a fixed now makes the relative time
 * deterministic.
 */
internal fun historyActivitySummary(
    activity: HistoryActivity?,
    now: Instant = Instant.now(),
): String = activity?.let {
    "${formatRelativeHistoryTime(it.occurredAt, now)} · ${historyActivityStatus(it)}"
} ?: "暂无活动"
