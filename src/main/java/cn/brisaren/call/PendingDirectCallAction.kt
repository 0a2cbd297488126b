/*
 * Holds at most one dial command that is waiting on a call permission, and guards every access
 * with the object's lock. A command counts as valid while its number passes PhoneSafety.isSafeE164
 * and its parsed expiry lies ahead of the injected clock. retain accepts a command only when none
 * is held and the command is valid. Retry, rejection, expiry and permission resolution each hand
 * the command back by id and clear it, while pending only peeks.
 */
package cn.brisaren.call

import java.time.Instant

internal class PendingDirectCallAction(
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private var retained: DialCommand? = null
    // Set when a granted retry is handed out; retain, expireIfNeeded and clear reset it.
    private var retryUsed = false

    @Synchronized
    fun retain(command: DialCommand): Boolean {
        // Rejects rather than replaces a held command. If now() is 1000 and the expiry parses to
        // 1000, the command is already invalid, because the check needs a strictly later time; an
        // unparsable expiry is also invalid.
        if (retained != null || !isValid(command)) return false
        retained = command
        retryUsed = false
        return true
    }

    @Synchronized
    fun pending(): DialCommand? =
        retained?.takeIf(::isValid)

    @Synchronized
    fun retryIfGranted(commandId: String): DialCommand? {
        val command = retained?.takeIf(::isValid) ?: run {
            // Drops a held command that has become invalid, so a later retain can accept a new
            // one.
            if (retained != null && !isValid(retained!!)) retained = null
            return null
        }
        if (command.commandId != commandId || retryUsed) return null
        retryUsed = true
        retained = null
        return command
    }

    @Synchronized
    fun reject(commandId: String): DialCommand? {
        // Matches on the id only, so an expired command is still removed and returned.
        val command = retained?.takeIf { it.commandId == commandId }
        if (command != null) retained = null
        return command
    }

    @Synchronized
    fun resolvePermission(commandId: String, granted: Boolean): PendingDirectCallResolution {
        val command = retained ?: return PendingDirectCallResolution.Ignored
        if (command.commandId != commandId) return PendingDirectCallResolution.Ignored
        // Expiry is checked before the grant, so a late answer yields Expired even when permission
        // was granted.
        if (!isValid(command)) {
            retained = null
            return PendingDirectCallResolution.Expired(command)
        }
        retained = null
        if (granted) {
            retryUsed = true
            return PendingDirectCallResolution.Retry(command)
        }
        return PendingDirectCallResolution.Denied(command)
    }

    @Synchronized
    fun expireIfNeeded(commandId: String): DialCommand? {
        val command = retained?.takeIf { it.commandId == commandId } ?: return null
        // A still-valid command stays in place; only an expired command with this id is removed.
        if (isValid(command)) return null
        retained = null
        retryUsed = false
        return command
    }

    @Synchronized
    fun clear() {
        retained = null
        retryUsed = false
    }

    // Valid while the number is a safe E.164 number and the expiry time is still ahead.
    private fun isValid(command: DialCommand): Boolean =
        PhoneSafety.isSafeE164(command.phoneNumber) &&
            runCatching { Instant.parse(command.expiresAt).toEpochMilli() }.getOrNull()?.let { it > now() } ?: false
}
