/*
 * Pairs a command id with a granted flag as one value.
 */
package cn.brisaren.call

data class PendingPermissionResult(
    val commandId: String,
    val granted: Boolean
)
