/*
 * Drops a repeat of the same normalized number inside the cooldown, remembering only the last
 * accepted number under a lock; A, B, A within 1500 ms all pass.
 */
package cn.brisaren.call

class LocalCallbackGate(
    private val now: () -> Long = { System.currentTimeMillis() },
    private val cooldownMs: Long = 1500,
) {
    private var lastNumber: String? = null
    private var lastAt = Long.MIN_VALUE

    @Synchronized
    fun accept(phoneNumber: String): Boolean {
        val normalized = PhoneSafety.normalize(phoneNumber) ?: return false
        val current = now()
        if (normalized == lastNumber && current - lastAt < cooldownMs) return false
        lastNumber = normalized
        lastAt = current
        return true
    }
}
