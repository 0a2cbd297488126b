/*
 * Turns stored call-history values into display text: failure messages, result labels, absolute
 * and relative times, plus the per-account preference file name.
 */
package cn.brisaren.call

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

const val LEGACY_NOTE_UPDATED_AT = "1970-01-01T00:00:00Z"

fun boundPrimaryNoteInput(value: String): String = value.take(1_000)

fun historyCorrupt(error: Throwable? = null): HistoryFailure = HistoryFailure(
    HistoryFailureKind.CORRUPT,
    "历史记录无法解密或已损坏，原数据已保留，请稍后重试",
    cause = error,
)

fun historyUnavailable(error: Throwable? = null): HistoryFailure = HistoryFailure(
    HistoryFailureKind.UNAVAILABLE,
    "历史记录暂时不可用，原数据未改动，请稍后重试",
    cause = error,
)

/**
 * Matching ignores case and surrounding whitespace, so " Accepted " maps like "accepted"; any
 * other code gets a generic label.
 */
fun historyResultLabel(result: String): String = when (result.trim().lowercase()) {
    "accepted" -> "已完成"
    "queued" -> "已排队"
    "requires_confirmation" -> "等待确认"
    "rejected" -> "已拒绝"
    "offline" -> "设备离线"
    "expired" -> "已过期"
    "failed" -> "处理失败"
    else -> "未知结果"
}

fun formatHistoryTime(value: String): String = runCatching {
    Instant.parse(value).atZone(ZoneId.systemDefault()).format(HISTORY_TIME_FORMATTER)
}.getOrDefault("时间未知")

/**
 * A future instant gets its own label, and units truncate: 7,199 seconds gives 1 hour, 90,000
 * seconds gives 1 day.
 */
fun formatRelativeHistoryTime(value: String, now: Instant = Instant.now()): String = runCatching {
    val time = Instant.parse(value)
    if (time.isAfter(now)) return@runCatching "即将发生"
    val seconds = Duration.between(time, now).seconds
    when {
        seconds < 60 -> "刚刚"
        seconds < 3_600 -> "${seconds / 60}分钟前"
        seconds < 86_400 -> "${seconds / 3_600}小时前"
        else -> "${seconds / 86_400}天前"
    }
}.getOrDefault("时间未知")

fun scopedHistoryPreferenceName(scopeHash: String): String {
    // Like the migration claim, only 64 lowercase hex characters may enter the name.
    require(Regex("[a-f0-9]{64}").matches(scopeHash)) { "INVALID_ACCOUNT_SCOPE" }
    return "brisaren-local-history-$scopeHash"
}

private val HISTORY_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss")
