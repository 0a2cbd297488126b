/*
 * Reports whether this device and another named device are active and online.
 */
package cn.brisaren.call

data class ActivePhoneStatus(
  val ownActive: Boolean,
  val ownOnline: Boolean,
  val otherActiveName: String?,
  val otherActiveOnline: Boolean,
) {
  val ownActiveOnline: Boolean get() = ownActive && ownOnline
}
