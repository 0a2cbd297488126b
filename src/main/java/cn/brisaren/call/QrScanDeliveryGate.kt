/*
 * One-shot latch shared across threads: the first claim wins, and later claims fail until resume
 * reopens it.
 */
package cn.brisaren.call

import java.util.concurrent.atomic.AtomicBoolean

class QrScanDeliveryGate {
    private val delivered = AtomicBoolean(false)

    val isDelivered: Boolean
        get() = delivered.get()

    fun claim(): Boolean = delivered.compareAndSet(false, true)

    fun resume() {
        delivered.set(false)
    }
}
