/*
 * Keeps at most one PrimaryNote per phone number in each HistoryScope, with every method holding
 * the instance lock. offer replaces, snapshot copies, and removeIfCurrent removes only the note
 * still stored.
 */
package cn.brisaren.call

class PendingPrimaryNoteUpdates {
    private val notes = mutableMapOf<HistoryScope, MutableMap<String, PrimaryNote>>()

    @Synchronized
    fun offer(scope: HistoryScope, note: PrimaryNote) {
        notes.getOrPut(scope) { mutableMapOf() }[note.phoneNumber] = note
    }

    @Synchronized
    fun snapshot(scope: HistoryScope): List<PrimaryNote> =
        notes[scope].orEmpty().values.toList()

    @Synchronized
    fun removeIfCurrent(scope: HistoryScope, note: PrimaryNote): Boolean {
        val scopedNotes = notes[scope] ?: return false
        // A note replaced by a later offer no longer equals the stored one, so the newer note
        // survives.
        if (scopedNotes[note.phoneNumber] != note) return false
        scopedNotes.remove(note.phoneNumber)
        // Empty scope maps are dropped so the outer map does not keep stale keys.
        if (scopedNotes.isEmpty()) notes.remove(scope)
        return true
    }
}
