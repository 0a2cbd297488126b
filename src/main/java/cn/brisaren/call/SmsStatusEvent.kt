/*
 * Pairs a command id with its combined SMS delivery status for publishing.
 */
package cn.brisaren.call

data class SmsStatusEvent(
    val commandId: String,
    val status: SmsDeliveryStatus,
)
