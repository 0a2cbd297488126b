/*
 * Records which named device is the active phone for one server instance.
 */
package cn.brisaren.call

data class ActivePhoneAssignment(
  val serverInstanceId: String,
  val deviceId: String,
  val deviceName: String,
)
