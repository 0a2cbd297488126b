/*
 * Holds the state read once at startup: session and pairing, device alias, active assignment, call
 * and SMS settings, and whether each permission request was attempted or permanently denied.
 */
package cn.brisaren.call

internal data class AndroidStartupSnapshot(
    val session: SessionSnapshot?,
    val pairedSession: PairedSessionSnapshot?,
    val deviceAlias: DeviceAliasRecord,
    val activeAssignment: ActivePhoneAssignment?,
    val directCallEnabled: Boolean,
    val callAudioMode: CallAudioMode,
    val directSmsEnabled: Boolean,
    val preferredSimSlot: Int?,
    val callPermissionRequestAttempted: Boolean,
    val smsPermissionRequestAttempted: Boolean,
    val phoneStatePermissionRequestAttempted: Boolean,
    val callPermissionPermanentlyDenied: Boolean,
)
