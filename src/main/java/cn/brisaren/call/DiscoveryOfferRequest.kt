/*
 * Holds the nonce that DiscoveryCodec.decodeRequest has already validated.
 */
package cn.brisaren.call

data class DiscoveryOfferRequest(val nonce: String)
