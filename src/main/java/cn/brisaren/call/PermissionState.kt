/*
 * Snapshot of seven permission and setting flags, all false by default; copy() gives updated
 * states.
 */
package cn.brisaren.call

data class PermissionState(
    val notificationGranted: Boolean = false,
    val callPhoneGranted: Boolean = false,
    val sendSmsGranted: Boolean = false,
    val readPhoneStateGranted: Boolean = false,
    val directCallEnabled: Boolean = false,
    val directSmsEnabled: Boolean = false,
    val simSlotSelected: Boolean = false
)
