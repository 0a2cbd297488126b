/*
 * Helps reconnect to a paired computer. resolve takes the current URL of a discovered computer
 * whose instance id matches the saved one. shouldDiscoverLan decides whether a saved URL points at
 * a local address.
 */
package cn.brisaren.call

import java.net.URI
import java.util.Locale

object PairedReconnect {
    fun resolve(
        saved: PairedSessionSnapshot,
        offers: Iterable<DiscoveredComputer>,
    ): PairedSessionSnapshot? {
        val match = offers.firstOrNull { it.instanceId == saved.serverInstanceId }
            ?: return null
        return saved.copy(serverUrl = match.serverUrl)
    }

    fun shouldDiscoverLan(serverUrl: String): Boolean {
        val parsed = runCatching { URI(serverUrl.trim()) }.getOrNull() ?: return false
        if (parsed.scheme !in setOf("http", "ws")) return false
        val host = parsed.host?.lowercase(Locale.ROOT) ?: return false
        if (host == "localhost" || host == "127.0.0.1") return true
        val octets = host.split('.').mapNotNull(String::toIntOrNull)
        if (octets.size != 4) return false
        val (first, second) = octets
        return first == 10 ||
            (first == 192 && second == 168) ||
            (first == 172 && second in 16..31) ||
            (first == 169 && second == 254)
    }
}
