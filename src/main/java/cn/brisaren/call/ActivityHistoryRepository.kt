/*
 * Keeps per-number call activity and notes as one JSON document in HistoryPersistence, and every
 * operation rereads the whole document. Reads go through loadResult, which maps the storage
 * outcome and parses the JSON into HistoryGroup values; parsing may also rewrite the document when
 * note timestamps were missing. Changes go through mutate, which loads under a lock held in the
 * companion object, refuses to act on corrupt or unavailable storage, runs a transform on a
 * mutable copy and saves only when the list differs. The throwing and Boolean methods are thin
 * wrappers over the Result variants.
 */
package cn.brisaren.call

import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ActivityHistoryRepository(private val persistence: HistoryPersistence) {

    /**
     * Pinned groups come first, then groups by the latest activity's occurredAt string, newest
     * first. A null latestActivity compares as an empty string, so that group sorts last within
     * its pinned band. Corrupt or unavailable storage yields an empty list.
     */
    fun groups(): List<HistoryGroup> = synchronized(storageLock) {
        groupsFrom(loadResult()).sortedWith(
            compareByDescending<HistoryGroup> { it.pinned }
                .thenByDescending { it.latestActivity?.occurredAt ?: "" }
        )
    }

    /**
     * This is also called from groups, primaryNotes and mutate while they already hold
     * storageLock; JVM monitors are reentrant, so the nested synchronized does not block.
     */
    fun loadResult(): HistoryLoadResult = synchronized(storageLock) {
        when (val read = persistence.readResult()) {
            HistoryStorageRead.Empty -> HistoryLoadResult.Empty
            is HistoryStorageRead.Loaded -> parse(read.value)
            is HistoryStorageRead.Corrupt -> HistoryLoadResult.Corrupt(read.failure)
            is HistoryStorageRead.Unavailable -> HistoryLoadResult.Unavailable(read.failure)
        }
    }

    fun record(
        commandId: String,
        phoneNumber: String,
        action: HistoryAction,
        occurredAt: String,
        result: String
    ) {
        // The result is discarded, so a rejected write goes unnoticed by callers of record.
        recordResult(commandId, phoneNumber, action, occurredAt, result)
    }

    fun recordResult(
        commandId: String,
        phoneNumber: String,
        action: HistoryAction,
        occurredAt: String,
        result: String
    ): HistoryOperationResult<Unit> = mutate { groups ->
        val normalized = PhoneSafety.normalize(phoneNumber) ?: phoneNumber.trim()
        // Nothing changes here, so mutate sees an equal list and skips the save.
        if (commandId.isBlank() || normalized.isBlank()) return@mutate Unit to groups
        // Duplicate detection spans every group, so replaying a commandId is ignored even if it
        // carries a different number.
        if (groups.any { group -> group.activities.any { it.commandId == commandId } }) {
            return@mutate Unit to groups
        }
        val activity = HistoryActivity(commandId, normalized, action, occurredAt, result)
        val index = groups.indexOfFirst { it.phoneNumber == normalized }
        if (index < 0) {
            groups += HistoryGroup(normalized, activities = listOf(activity))
        } else {
            // The new activity is appended and the list re-sorted, so activities stay newest
            // first.
            groups[index] = groups[index].copy(activities = sortActivities(groups[index].activities + activity))
        }
        Unit to groups
    }

    /**
     * Yields one note per stored group, including groups created only by activities.
     */
    fun primaryNotes(): List<PrimaryNote> = synchronized(storageLock) {
        groupsFrom(loadResult()).map { group ->
            PrimaryNote(group.phoneNumber, group.primaryNote, group.primaryNoteUpdatedAt)
        }
    }

    fun updateNumberNote(
        phoneNumber: String,
        note: String,
        updatedAt: String = Instant.now().toString()
    ): PrimaryNote {
        return when (val result = updateNumberNoteResult(phoneNumber, note, updatedAt)) {
            is HistoryOperationResult.Applied -> result.value
            is HistoryOperationResult.Rejected -> throw HistoryMutationRejectedException(result.failure)
        }
    }

    fun updateNumberNoteResult(
        phoneNumber: String,
        note: String,
        updatedAt: String = Instant.now().toString()
    ): HistoryOperationResult<PrimaryNote> = mutate { groups ->
        val normalized = PhoneSafety.normalize(phoneNumber) ?: phoneNumber.trim()
        // The note is trimmed before bounding, so surrounding whitespace never counts toward the
        // limit.
        val bounded = boundPrimaryNoteInput(note.trim())
        val index = groups.indexOfFirst { it.phoneNumber == normalized }
        if (index < 0) {
            // A note for an unknown number creates a group with no activities.
            groups += HistoryGroup(normalized, bounded, updatedAt)
        } else {
            groups[index] = groups[index].copy(primaryNote = bounded, primaryNoteUpdatedAt = updatedAt)
        }
        // updatedAt is always written, so saving the same text with a new time still counts as a
        // change and is saved.
        PrimaryNote(normalized, bounded, updatedAt) to groups
    }

    fun applyRemoteNumberNote(note: PrimaryNote): Boolean {
        return when (val result = applyRemoteNumberNoteResult(note)) {
            is HistoryOperationResult.Applied -> result.value
            is HistoryOperationResult.Rejected -> false
        }
    }

    /**
     * Merges a remote note by last-writer-wins on parsed timestamps and returns true only when the
     * local copy was replaced.
     */
    fun applyRemoteNumberNoteResult(note: PrimaryNote): HistoryOperationResult<Boolean> = mutate { groups ->
        val normalized = PhoneSafety.normalize(note.phoneNumber) ?: return@mutate false to groups
        val remoteTime = parseTimestamp(note.updatedAt) ?: return@mutate false to groups
        val index = groups.indexOfFirst { it.phoneNumber == normalized }
        val current = groups.getOrNull(index)
        val localTime = parseTimestamp(current?.primaryNoteUpdatedAt)
        // Local wins ties: local and remote both at 10:00:00Z gives false with no save. An
        // unparseable local timestamp lets the remote note apply.
        if (current != null && localTime != null && localTime >= remoteTime) {
            return@mutate false to groups
        }
        val bounded = boundPrimaryNoteInput(note.note.trim())
        if (current == null) {
            groups += HistoryGroup(normalized, bounded, note.updatedAt)
        } else {
            // The remote updatedAt string is stored exactly as received.
            groups[index] = current.copy(primaryNote = bounded, primaryNoteUpdatedAt = note.updatedAt)
        }
        true to groups
    }

    fun updateActivityNote(commandId: String, note: String) {
        val result = updateActivityNoteResult(commandId, note)
        if (result is HistoryOperationResult.Rejected) {
            throw HistoryMutationRejectedException(result.failure)
        }
    }

    fun updateActivityNoteResult(commandId: String, note: String): HistoryOperationResult<Unit> =
        mutate { groups ->
            val normalized = boundPrimaryNoteInput(note.trim())
            // Every activity with this commandId in any group is updated; an unknown commandId
            // leaves the list equal, so nothing is saved yet the result is still Applied.
            val updated = groups.map { group ->
                group.copy(
                    activities = group.activities.map { activity ->
                        if (activity.commandId == commandId) {
                            activity.copy(note = normalized)
                        } else {
                            activity
                        }
                    }
                )
            }
            Unit to updated.toMutableList()
        }

    /**
     * A false return does not tell a no-op apart from rejected storage.
     */
    fun setPinned(phoneNumber: String, pinned: Boolean): Boolean {
        return when (val result = setPinnedResult(phoneNumber, pinned)) {
            is HistoryOperationResult.Applied -> result.value
            is HistoryOperationResult.Rejected -> false
        }
    }

    fun setPinnedResult(phoneNumber: String, pinned: Boolean): HistoryOperationResult<Boolean> =
        mutate { groups ->
            val normalized = PhoneSafety.normalize(phoneNumber) ?: phoneNumber.trim()
            val index = groups.indexOfFirst { it.phoneNumber == normalized }
            // Returns false without saving when the number has no group or already has the
            // requested pinned state.
            if (index < 0 || groups[index].pinned == pinned) return@mutate false to groups
            groups[index] = groups[index].copy(pinned = pinned)
            true to groups
        }

    private fun parse(value: String): HistoryLoadResult {
        return try {
            // A blank stored value counts as corrupt; only the persistence layer can report Empty.
            if (value.isBlank()) return HistoryLoadResult.Corrupt(historyCorrupt())
            val array = JSONObject(value).optJSONArray("groups") ?: throw JSONException("groups is missing")
            var defaultedTimestamp = false
            val groups = (0 until array.length()).map { index ->
                val item = array.optJSONObject(index) ?: throw JSONException("invalid group")
                val phoneNumber = item.optString("phoneNumber").trim()
                if (phoneNumber.isBlank()) throw JSONException("phone number is missing")
                val activities = if (item.has("activities")) {
                    decodeActivities(item.optJSONArray("activities") ?: throw JSONException("activities is not an array"))
                } else {
                    emptyList()
                }
                // A missing or blank note timestamp falls back to LEGACY_NOTE_UPDATED_AT and flags
                // the document for a write-back.
                val timestamp = item.optString("primaryNoteUpdatedAt").ifBlank {
                    defaultedTimestamp = true
                    LEGACY_NOTE_UPDATED_AT
                }
                // Any group with an unparseable timestamp, fallback included, makes the whole
                // document corrupt.
                if (parseTimestamp(timestamp) == null) throw JSONException("invalid primaryNoteUpdatedAt")
                val note = item.optString("primaryNote")
                // One oversized note rejects the entire document, not just that group.
                if (note.length > MAX_NOTE_LENGTH) throw JSONException("primary note is too long")
                HistoryGroup(
                    phoneNumber,
                    note,
                    timestamp,
                    item.optBoolean("pinned", false),
                    sortActivities(activities)
                )
            }
            // Write back groups whose missing timestamps were filled in.
            if (defaultedTimestamp) {
                // The return inside onFailure exits parse, so a failed write-back reports
                // Unavailable even though parsing succeeded.
                runCatching { save(groups) }.onFailure { error ->
                    return HistoryLoadResult.Unavailable(historyUnavailable(error))
                }
            }
            // A document with zero groups loads as Empty, not as Loaded with an empty list.
            if (groups.isEmpty()) HistoryLoadResult.Empty else HistoryLoadResult.Loaded(groups)
        } catch (error: JSONException) {
            // Malformed JSON or any failed field check ends up here as Corrupt.
            HistoryLoadResult.Corrupt(historyCorrupt(error))
        } catch (error: Exception) {
            // Any other exception, such as a failed write-back, is treated as storage trouble.
            HistoryLoadResult.Unavailable(historyUnavailable(error))
        }
    }

    /**
     * Read-only callers cannot tell corrupt storage from empty storage, since both become an empty
     * list.
     */
    private fun groupsFrom(result: HistoryLoadResult): List<HistoryGroup> {
        return when (result) {
            HistoryLoadResult.Empty -> emptyList()
            is HistoryLoadResult.Loaded -> result.groups
            is HistoryLoadResult.Corrupt,
            is HistoryLoadResult.Unavailable -> emptyList()
        }
    }

    private fun <T> mutate(
        transform: (MutableList<HistoryGroup>) -> Pair<T, List<HistoryGroup>>
    ): HistoryOperationResult<T> = synchronized(storageLock) {
        val current = loadResult()
        // Only Empty and Loaded proceed, so a mutation never overwrites a document that failed to
        // load.
        when (current) {
            HistoryLoadResult.Empty -> Unit
            is HistoryLoadResult.Loaded -> Unit
            is HistoryLoadResult.Corrupt -> return HistoryOperationResult.Rejected(current.failure)
            is HistoryLoadResult.Unavailable -> return HistoryOperationResult.Rejected(current.failure)
        }
        val before = groupsFrom(current)
        // The transform gets a copy and may return that copy or a new list, as
        // updateActivityNoteResult does.
        val (value, after) = transform(before.toMutableList())
        // Lists compare element by element, so a transform that changes nothing causes no write.
        if (after != before) {
            // A save failure returns Rejected directly from mutate, and the transform's value is
            // dropped.
            runCatching { save(after) }.onFailure { error ->
                return HistoryOperationResult.Rejected(historyUnavailable(error))
            }
        }
        HistoryOperationResult.Applied(value)
    }

    /**
     * The whole document is rebuilt and written in one call; nothing is appended.
     */
    private fun save(groups: List<HistoryGroup>) {
        val root = JSONObject()
        val array = JSONArray()
        // Activities are nested inside their group, and the action is stored by its enum name,
        // which decodeActivities reads back with valueOf.
        groups.forEach { group ->
            val item = JSONObject()
                .put("phoneNumber", group.phoneNumber)
                .put("primaryNote", group.primaryNote)
                .put("primaryNoteUpdatedAt", group.primaryNoteUpdatedAt)
                .put("pinned", group.pinned)
            val activities = JSONArray()
            group.activities.forEach { activity ->
                activities.put(
                    JSONObject()
                        .put("commandId", activity.commandId)
                        .put("phoneNumber", activity.phoneNumber)
                        .put("action", activity.action.name)
                        .put("occurredAt", activity.occurredAt)
                        .put("result", activity.result)
                        .put("note", activity.note)
                )
            }
            array.put(item.put("activities", activities))
        }
        root.put("groups", array)
        persistence.write(root.toString())
    }

    /**
     * Any invalid entry throws JSONException, which makes parse mark the whole document corrupt.
     * The result field is not checked and may be empty.
     */
    private fun decodeActivities(values: JSONArray): List<HistoryActivity> =
        (0 until values.length()).map { index ->
            val item = values.optJSONObject(index) ?: throw JSONException("invalid activity")
            val commandId = item.optString("commandId")
            val phoneNumber = item.optString("phoneNumber")
            // An unknown action name yields null here and so fails the validation below.
            val action = runCatching { HistoryAction.valueOf(item.optString("action")) }.getOrNull()
            val occurredAt = item.optString("occurredAt")
            val note = item.optString("note")
            if (
                commandId.isBlank() ||
                phoneNumber.isBlank() ||
                action == null ||
                parseTimestamp(occurredAt) == null ||
                note.length > MAX_NOTE_LENGTH
            ) {
                throw JSONException("invalid activity fields")
            }
            HistoryActivity(commandId, phoneNumber, action, occurredAt, item.optString("result"), note)
        }

    /**
     * Sorting compares the raw occurredAt strings, not parsed instants.
     */
    private fun sortActivities(activities: List<HistoryActivity>): List<HistoryActivity> =
        activities.sortedByDescending { it.occurredAt }

    /**
     * A null or malformed value yields null because runCatching catches the exception from
     * Instant.parse.
     */
    private fun parseTimestamp(value: String?): Instant? = runCatching { Instant.parse(value) }.getOrNull()

    companion object {
        @Deprecated("Use boundPrimaryNoteInput.")
        const val MAX_NOTE_LENGTH = 1000

        // One lock for every repository instance in the process, so all reads and writes are
        // serialized even across different persistence objects.
        private val storageLock = Any()
    }
}
