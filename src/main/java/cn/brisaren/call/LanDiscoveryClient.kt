/*
 * Finds computers on the local network by broadcasting one UDP request and collecting decodable
 * replies until a timeout. Each discover call sends a fresh random seed, and replies are decoded
 * against that seed. discoverMatching runs a full discovery, then picks the offer with the wanted
 * instance id.
 */
package cn.brisaren.call

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LanDiscoveryClient internal constructor(
    private val socketFactory: () -> DatagramSocket = { DatagramSocket() },
    private val random: SecureRandom = SecureRandom(),
) {
    // Blank ids fail before any network traffic; null means no offer matched.
    suspend fun discoverMatching(instanceId: String, timeoutMs: Int = 1500): DiscoveredComputer? {
        require(instanceId.isNotBlank()) { "INVALID_DISCOVERY_INSTANCE" }
        return discover(timeoutMs).firstOrNull { it.instanceId == instanceId }
    }

    suspend fun discover(timeoutMs: Int = 1500): List<DiscoveredComputer> = withContext(Dispatchers.IO) {
        require(timeoutMs > 0) { "INVALID_DISCOVERY_TIMEOUT" }
        // Twelve random bytes encode to a 16-character unpadded URL-safe seed.
        val seed = ByteArray(12).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        val request = DiscoveryCodec.encodeRequest(seed).toByteArray(Charsets.UTF_8)
        socketFactory().use { socket ->
            socket.broadcast = true
            // The timeout bounds each receive separately, so the last receive may end past the
            // deadline.
            socket.soTimeout = timeoutMs
            socket.send(DatagramPacket(request, request.size, InetAddress.getByName(System.getProperty("brisaren.discovery.address", "255.255.255.255")), 3211))
            val results = linkedMapOf<String, DiscoveredComputer>()
            val deadline = System.currentTimeMillis() + timeoutMs
            // Collect offers, keyed by instance id, until the deadline passes or a receive times out.
            while (System.currentTimeMillis() < deadline) try {
                val packet = DatagramPacket(ByteArray(2048), 2048).also(socket::receive)
                val address = packet.address?.hostAddress ?: continue
                DiscoveryCodec.decodeOffer(String(packet.data, packet.offset, packet.length, Charsets.UTF_8), address, seed)?.let {
                    // A repeated instance replaces its earlier offer but keeps its first-seen
                    // position.
                    results[it.instanceId] = it
                }
            } catch (e: SocketTimeoutException) {
                break
            }
            results.values.toList()
        }
    }
}
