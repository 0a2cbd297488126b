/*
 * Keeps one aggregator for the whole process, so SMS part results from separate broadcasts add up.
 */
package cn.brisaren.call

object SmsStatusAggregationStore {
    private val aggregator = SmsCommandStatusAggregator()

    fun record(commandId: String, part: SmsPartStatus): SmsDeliveryStatus? =
        aggregator.record(commandId, part)
}
