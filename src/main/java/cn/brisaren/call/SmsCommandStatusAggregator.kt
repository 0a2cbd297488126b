/*
 * Combines per-part SMS status reports into one status per command id. SENT or DELIVERED is
 * returned when every part index has reported it, and a failure is returned as soon as any part
 * fails. State is kept per command under a lock. Once a command has a failure, or its part count
 * changes, later parts for it are ignored.
 */
package cn.brisaren.call

class SmsCommandStatusAggregator {

    private data class CommandState(
        val partCount: Int,
        val sentParts: MutableSet<Int> = mutableSetOf(),
        val deliveredParts: MutableSet<Int> = mutableSetOf(),
        var failure: SmsDeliveryStatus? = null,
    )

    private val commands = mutableMapOf<String, CommandState>()

    @Synchronized
    fun record(commandId: String, part: SmsPartStatus): SmsDeliveryStatus? {
        if (part.partCount <= 0 || part.partIndex !in 0 until part.partCount) return null
        val state = commands.getOrPut(commandId) { CommandState(part.partCount) }
        if (state.partCount != part.partCount || state.failure != null) return null
        return when (part.status) {
            SmsDeliveryStatus.FAILED,
            SmsDeliveryStatus.DELIVERY_FAILED -> {
                state.failure = part.status
                part.status
            }
            SmsDeliveryStatus.SENT -> {
                state.sentParts += part.partIndex
                // Parts are kept in a set, so a repeated index counts once; with partCount 3, SENT
                // for parts 0, 0 and 1 still returns null.
                if (state.sentParts.size == state.partCount) SmsDeliveryStatus.SENT else null
            }
            SmsDeliveryStatus.DELIVERED -> {
                state.deliveredParts += part.partIndex
                if (state.deliveredParts.size == state.partCount) SmsDeliveryStatus.DELIVERED else null
            }
        }
    }
}
