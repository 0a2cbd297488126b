/*
 * Sent, delivered, send-failure and delivery-failure outcomes, for single parts and whole
 * commands.
 */
package cn.brisaren.call

enum class SmsDeliveryStatus {

    SENT,
    DELIVERED,
    FAILED,
    DELIVERY_FAILED,

}
