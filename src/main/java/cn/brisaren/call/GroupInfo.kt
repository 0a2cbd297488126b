/*
 * Group header whose fields GroupApi guarantees non-blank, displayName trimmed.
 */
package cn.brisaren.call

data class GroupInfo(
    val pairingId: String,
    val displayName: String,
    val updatedAt: String,
)
