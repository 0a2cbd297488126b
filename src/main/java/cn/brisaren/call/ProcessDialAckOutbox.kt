/*
 * Process-wide, synchronized queue of deferred dial acks grouped by scope hash, where an ack with
 * the same connection token and command id replaces the earlier one; flush sends one scope's
 * payloads in insertion order and drops the scope once all succeed.
 */
package cn.brisaren.call

object ProcessDialAckOutbox {
    private data class EntryKey(
        val sourceConnectionToken: String,
        val commandId: String
    )

    private val pendingByScope = linkedMapOf<String, MutableMap<EntryKey, DeferredDialAck>>()

    @Synchronized
    fun offer(ack: DeferredDialAck) {
        val scopedPending = pendingByScope.getOrPut(ack.scopeHash) { linkedMapOf() }
        scopedPending[EntryKey(ack.sourceConnectionToken, ack.commandId)] = ack
    }

    @Synchronized
    fun flush(
        connection: HistoryConnectionToken,
        send: (String) -> Boolean
    ): Boolean {
        val pending = pendingByScope[connection.scopeHash] ?: return true
        val iterator = pending.entries.iterator()
        while (iterator.hasNext()) {
            val ack = iterator.next().value
            // Stops at the first failed send, so this ack and later ones stay queued for the next
            // flush.
            if (!send(ack.payload)) return false
            iterator.remove()
        }
        pendingByScope.remove(connection.scopeHash)
        return true
    }

    internal fun clearForTests() {
        synchronized(this) { pendingByScope.clear() }
    }
}
