/*
 * Encodes and decodes the JSON messages of a nonce-matched discovery exchange: a request carries a
 * nonce, and an offer is accepted only if it echoes that same nonce. The decoders never throw;
 * malformed JSON, a wrong type or version, or any failed field check yields null. A decoded
 * offer's server URL is built from the packet's source address and the offered port, not from any
 * host named inside the message.
 */
package cn.brisaren.call

import org.json.JSONObject

object DiscoveryCodec {
    private const val REQUEST_TYPE = "brisaren.discovery.request"
    private const val OFFER_TYPE = "brisaren.discovery.offer"

    fun encodeRequest(nonce: String): String {
        // The nonce must be 8 to 128 letters, digits, underscores or hyphens; otherwise require
        // throws IllegalArgumentException carrying this message.
        require(Regex("[A-Za-z0-9_-]{8,128}").matches(nonce)) { "INVALID_DISCOVERY_NONCE" }
        return JSONObject()
            .put("type", REQUEST_TYPE)
            .put("version", 1)
            .put("nonce", nonce)
            .toString()
    }

    fun decodeRequest(raw: String): DiscoveryOfferRequest? {
        return runCatching {
            val json = JSONObject(raw)
            // This return null exits decodeRequest directly, bypassing getOrNull.
            if (json.optString("type") != REQUEST_TYPE || json.optInt("version") != 1) return null
            val nonce = json.optString("nonce")
            if (!Regex("[A-Za-z0-9_-]{8,128}").matches(nonce)) return null
            DiscoveryOfferRequest(nonce = nonce)
        }.getOrNull()
    }

    fun encodeOffer(offer: DiscoveryOffer): String {
        return JSONObject()
            .put("type", OFFER_TYPE)
            .put("version", 1)
            .put("nonce", offer.nonce)
            .put("instanceId", offer.instanceId)
            .put("computerName", offer.computerName)
            .put("port", offer.port)
            .put("protocolVersion", offer.protocolVersion)
            .toString()
    }

    fun decodeOffer(raw: String, sourceAddress: String, expectedNonce: String): DiscoveredComputer? {
        return runCatching {
            val json = JSONObject(raw)
            val nonce = json.optString("nonce")
            val instanceId = json.optString("instanceId")
            val computerName = json.optString("computerName")
            val port = json.optInt("port", -1)
            val protocolVersion = json.optInt("protocolVersion", -1)
            if (
                json.optString("type") != OFFER_TYPE ||
                json.optInt("version") != 1 ||
                nonce != expectedNonce ||
                !Regex("[A-Za-z0-9_-]{8,128}").matches(nonce) ||
                instanceId.isBlank() || instanceId.length > 100 ||
                computerName.isBlank() || computerName.length > 100 ||
                port !in 1..65535 ||
                protocolVersion != 1 ||
                sourceAddress.isBlank()
            ) return null
            DiscoveredComputer(
                instanceId = instanceId,
                computerName = computerName,
                serverUrl = "http://$sourceAddress:$port",
                protocolVersion = protocolVersion
            )
        }.getOrNull()
    }
}
