package cn.brisaren.call

/**
 * Holds the command id, number and expiry timestamp as text.
 */
data class PendingCall(
    val commandId: String,
    val phoneNumber: String,
    val expiresAt: String,
)
