/*
 * Chooses which device alias record to keep. Invalid records are dropped first, and newer-wins
 * applies between the two that remain. If neither record is valid, a record is built from
 * fallbackName and stamped with now.
 */
package cn.brisaren.call

import java.time.Instant

object DeviceAliasPolicy {
    private const val MAX_NAME_LENGTH = 100

    /**
     * Last-write-wins: the incoming record replaces the valid local one only
     * when both timestamps parse and the incoming one is strictly newer.
     */
    fun merge(
        local: DeviceAliasRecord?,
        incoming: DeviceAliasRecord?,
        fallbackName: String,
        now: String,
    ): DeviceAliasRecord {
        val validLocal = local?.normalized()
        val validIncoming = incoming?.normalized()
        return when {
            validLocal == null && validIncoming == null ->
                DeviceAliasRecord(fallbackName.normalize(), now)
            validLocal == null -> checkNotNull(validIncoming)
            validIncoming == null -> validLocal
            isNewer(validIncoming.updatedAt, validLocal.updatedAt) -> validIncoming
            else -> validLocal
        }
    }

    private fun DeviceAliasRecord.normalized(): DeviceAliasRecord? {
        val value = name.trim()
        // The name is trimmed before its length is checked. A blank name, a name over 100
        // characters or a blank timestamp makes the record invalid; such names are not truncated.
        if (value.isEmpty() || value.length > MAX_NAME_LENGTH || updatedAt.isBlank()) return null
        return copy(name = value)
    }

    /**
     * Unlike stored names, a long fallback name is cut to 100 characters. A blank fallback becomes
     * a fixed default name.
     */
    private fun String.normalize(): String = trim().take(MAX_NAME_LENGTH).ifBlank { "手机" }

    /**
     * A timestamp that fails to parse counts as not newer, and equal timestamps count the same
     * way. In both cases the local record wins.
     */
    private fun isNewer(candidate: String, current: String): Boolean =
        runCatching { Instant.parse(candidate).isAfter(Instant.parse(current)) }.getOrDefault(false)
}
