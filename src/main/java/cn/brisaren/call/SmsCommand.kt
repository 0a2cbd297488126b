/*
 * Immutable SMS command; simSlot may be null, and mode and timestamps stay unparsed Strings.
 */
package cn.brisaren.call

data class SmsCommand(
    val commandId: String,
    val phoneNumber: String,
    val body: String,
    val mode: String,
    val simSlot: Int?,
    val issuedAt: String,
    val expiresAt: String,
    val originDeviceId: String,
    val targetDeviceId: String,
)
