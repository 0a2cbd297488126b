/*
 * Wraps a PowerManager wake lock so that repeated acquire or release calls do nothing when the
 * lock is already in that state.
 */
package cn.brisaren.call

import android.os.PowerManager

internal class AndroidWakeLock(private val lock: PowerManager.WakeLock) : ReleasableKeepaliveLock {
    override val isHeld: Boolean get() = lock.isHeld
    override fun acquire() { if (!lock.isHeld) lock.acquire() }
    override fun release() { if (lock.isHeld) lock.release() }
}
