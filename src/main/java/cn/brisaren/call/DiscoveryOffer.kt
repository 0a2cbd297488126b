/*
 * Fields that DiscoveryCodec.encodeOffer writes into an offer alongside type and version.
 */
package cn.brisaren.call

data class DiscoveryOffer(
    val nonce: String,
    val instanceId: String,
    val computerName: String,
    val port: Int,
    val protocolVersion: Int
)
