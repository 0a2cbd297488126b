/*
 * A dial request checked by CommandGate. The gate does not read originDeviceId.
 */
package cn.brisaren.call

data class DialCommand(
    val commandId: String,
    val phoneNumber: String,
    val issuedAt: String,
    val expiresAt: String,
    val originDeviceId: String,
    val targetDeviceId: String,
)
