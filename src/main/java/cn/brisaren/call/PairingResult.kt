/*
 * Pairing outcome with token, username and server instance id; relay URL and update time are
 * optional.
 */
package cn.brisaren.call

data class PairingResult(
    val token: String,
    val username: String,
    val serverInstanceId: String,
    val relayUrl: String? = null,
    val updatedAt: String? = null,
)
