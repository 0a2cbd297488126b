/*
 * Pairs a SIM subscription id with the slot index it occupies.
 */
package cn.brisaren.call

data class ActiveSimSubscription(
  val subscriptionId: Int,
  val simSlotIndex: Int,
)
