/*
 * Result of DiscoveryCodec.decodeOffer, with serverUrl built from source address and port.
 */
package cn.brisaren.call

data class DiscoveredComputer(
    val instanceId: String,
    val computerName: String,
    val serverUrl: String,
    val protocolVersion: Int
)
