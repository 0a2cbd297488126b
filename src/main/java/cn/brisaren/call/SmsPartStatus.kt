/*
 * Status report for one part; the aggregator accepts indices from 0 up to partCount minus one.
 */
package cn.brisaren.call

data class SmsPartStatus(
    val partIndex: Int,
    val partCount: Int,
    val status: SmsDeliveryStatus,
)
