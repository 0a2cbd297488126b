/*
 * Wraps a WifiManager Wi-Fi lock behind the keepalive interface, calling acquire or release only
 * when the held state would change.
 */
package cn.brisaren.call

import android.net.wifi.WifiManager

@Suppress("DEPRECATION")
internal class AndroidWifiLock(private val lock: WifiManager.WifiLock) : ReleasableKeepaliveLock {
    override val isHeld: Boolean get() = lock.isHeld
    override fun acquire() { if (!lock.isHeld) lock.acquire() }
    override fun release() { if (lock.isHeld) lock.release() }
}
