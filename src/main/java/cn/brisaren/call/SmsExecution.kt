/*
 * Finds the subscription id on the requested SIM slot, or null if none.
 */
package cn.brisaren.call

fun resolveSubscriptionIdForSlot(
    subscriptions: List<ActiveSimSubscription>,
    requestedSlot: Int,
): Int? =
    subscriptions.firstOrNull { it.simSlotIndex == requestedSlot }?.subscriptionId
