/*
 * Generation counter that lets only the latest start's deferred work run; start and stop each bump
 * it, and actions run under the lock, so stop waits for them.
 */
package cn.brisaren.call

class QrScannerLifecycleGate {
    private var active = false
    private var generation = 0L

    @Synchronized
    fun start(): Long {
        generation += 1
        active = true
        return generation
    }

    @Synchronized
    fun stop() {
        generation += 1
        active = false
    }

    @Synchronized
    fun runIfCurrent(token: Long, action: () -> Unit): Boolean {
        if (!active || token != generation) return false
        action()
        return true
    }
}
