package cn.brisaren.call

import java.util.ArrayDeque

/** Keeps dial receipts that could not be sent yet. */
class DeferredDialAckQueue {
    private val pending = ArrayDeque<DeferredDialAck>()

    @Synchronized
    fun offer(ack: DeferredDialAck) {
        pending.addLast(ack)
    }

    /** Flushes matching acks in FIFO order and stops at the first failed send. */
    @Synchronized
    fun flush(scopeHash: String, send: (String) -> Boolean): Boolean {
        val iterator = pending.iterator()
        while (iterator.hasNext()) {
            val ack = iterator.next()
            // Acks of other scopes stay queued in their place.
            if (ack.scopeHash != scopeHash) continue
            if (!send(ack.payload)) return false
            // Removed only after a successful send, so a failed ack and all later ones stay queued
            // for the next flush.
            iterator.remove()
        }
        return true
    }

    @Synchronized
    fun clear() = pending.clear()
}
