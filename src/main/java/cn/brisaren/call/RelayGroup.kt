/*
 * Immutable value holding a relay group's pairing id, display name and update time.
 */
package cn.brisaren.call

data class RelayGroup(
    val pairingId: String,
    val displayName: String,
    val updatedAt: String,
)
