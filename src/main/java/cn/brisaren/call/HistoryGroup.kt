/*
 * Collects one phone number's activities together with its note, the note's timestamp and a pin
 * flag. The latest activity and the call and SMS counts are recomputed from the list on each
 * access, so an empty list gives null and zeros.
 */
package cn.brisaren.call

data class HistoryGroup(
    val phoneNumber: String,
    val primaryNote: String = "",
    val primaryNoteUpdatedAt: String = LEGACY_NOTE_UPDATED_AT,
    val pinned: Boolean = false,
    val activities: List<HistoryActivity> = emptyList(),
) {
    val latestActivity: HistoryActivity? get() = activities.firstOrNull()
    val callCount: Int get() = activities.count { it.action == HistoryAction.CALL }
    val smsCount: Int get() = activities.count { it.action == HistoryAction.SMS }
}
