/*
 * Holds a command id together with a phone number as one value.
 */
package cn.brisaren.call

data class PendingDirectCallPermission(
    val commandId: String,
    val phoneNumber: String
)
