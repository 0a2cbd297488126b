/*
 * Runs every history operation on one coroutine that drains an unlimited channel, so repositories
 * and pending notes are only touched by one request at a time, in submission order. Each public
 * method wraps its arguments in a Command, pairs it with an execute function and a
 * CompletableDeferred, and returns a HistoryTicket over that deferred. Changes go to a per-scope
 * ActivityHistoryRepository built lazily from the persistence factory. After a change is applied,
 * the scope is reloaded and published to its StateFlow; rejections and load failures are published
 * and logged instead. Locally edited notes wait in a pending map until a connection reports them
 * sent, and they are merged over persisted notes whenever a snapshot is requested.
 */
package cn.brisaren.call

import android.content.Context
import android.util.Log
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The dispatcher hosts both the worker coroutine and the scope handed to tickets; the default
 * logger writes the scope hash and the failure's user message to the Android log.
 */
internal class HistoryRuntime(
    private val persistenceFactory: (HistoryScope) -> HistoryPersistence,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val logger: (HistoryScope, HistoryFailure) -> Unit = { scope, failure ->
        Log.e(TAG, "${scope.hash}: ${failure.userMessage}", failure.cause)
    },
) : AutoCloseable {
    // Every variant carries its scope plus the arguments of one public method; the matching
    // execute function casts the command back to its own variant.
    private sealed interface Command {
        val scope: HistoryScope

        data class Load(override val scope: HistoryScope) : Command
        data class Record(
            override val scope: HistoryScope,
            val commandId: String,
            val phoneNumber: String,
            val action: HistoryAction,
            val occurredAt: String,
            val result: String,
        ) : Command

        data class UpdatePrimaryNote(
            override val scope: HistoryScope,
            val phoneNumber: String,
            val note: String,
            val updatedAt: String,
        ) : Command

        data class ApplyRemoteNote(
            override val scope: HistoryScope,
            val note: PrimaryNote,
        ) : Command

        data class ApplyRemoteNotes(
            override val scope: HistoryScope,
            val notes: List<PrimaryNote>,
        ) : Command

        data class QueueNote(
            override val scope: HistoryScope,
            val note: PrimaryNote,
        ) : Command

        data class UpdateActivityNote(
            override val scope: HistoryScope,
            val commandId: String,
            val note: String,
        ) : Command

        data class SetPinned(
            override val scope: HistoryScope,
            val phoneNumber: String,
            val pinned: Boolean,
        ) : Command

        data class NotesForConnection(
            override val scope: HistoryScope,
            val connection: HistoryConnectionToken,
        ) : Command

        data class MarkNoteSent(
            override val scope: HistoryScope,
            val connection: HistoryConnectionToken,
            val note: PrimaryNote,
        ) : Command
    }

    // If execute throws, the worker loop catches the error and calls fail, so the caller's
    // deferred completes exceptionally instead of waiting forever.
    private class Request<T>(
        val command: Command,
        val result: CompletableDeferred<T>,
        val execute: (Command) -> T,
    ) {
        fun process() = result.complete(execute(command))
        fun fail(error: Throwable) = result.completeExceptionally(error)
    }

    // Cancelling this scope in close ends the worker loop; tickets also receive it.
    private val runtimeScope = CoroutineScope(SupervisorJob() + dispatcher)
    // With unlimited capacity, trySend can fail only after the channel is closed, never because it
    // is full.
    private val commands = Channel<Request<*>>(Channel.UNLIMITED)
    // Only the worker coroutine touches this map and pendingNotes, which is why neither is guarded
    // by a lock; each scope holds at most one pending note per phone number, in insertion order.
    private val repositories = mutableMapOf<HistoryScope, ActivityHistoryRepository>()
    private val pendingNotes = mutableMapOf<HistoryScope, LinkedHashMap<String, PrimaryNote>>()
    // Guards stateFlows, because state() runs on callers' threads while the worker also creates
    // flows.
    private val stateLock = Any()
    private val stateFlows = mutableMapOf<HistoryScope, MutableStateFlow<HistoryRuntimeState>>()

    init {
        // Requests are handled one at a time; runCatching turns a thrown error into a failed
        // ticket and keeps the loop running.
        runtimeScope.launch {
            for (request in commands) {
                runCatching { request.process() }
                    .onFailure(request::fail)
            }
        }
    }

    // Creates the flow with an initial state if none exists yet, so a caller can observe a scope
    // before its first load.
    fun state(scope: HistoryScope): StateFlow<HistoryRuntimeState> = synchronized(stateLock) {
        stateFlow(scope).asStateFlow()
    }

    fun load(scope: HistoryScope): HistoryTicket<HistoryLoadResult> = submit(
        Command.Load(scope),
    ) { command -> executeLoad((command as Command.Load).scope) }

    fun record(
        scope: HistoryScope,
        commandId: String,
        phoneNumber: String,
        action: HistoryAction,
        occurredAt: String,
        result: String,
    ): HistoryTicket<HistoryOperationResult<Unit>> = submit(
        Command.Record(scope, commandId, phoneNumber, action, occurredAt, result),
    ) { command -> executeRecord(command as Command.Record) }

    // The default timestamp is Instant.toString output, which isNewerOrSame can parse back.
    fun updatePrimaryNote(
        scope: HistoryScope,
        phoneNumber: String,
        note: String,
        updatedAt: String = Instant.now().toString(),
    ): HistoryTicket<HistoryOperationResult<PrimaryNote>> = submit(
        Command.UpdatePrimaryNote(scope, phoneNumber, note, updatedAt),
    ) { command -> executeUpdatePrimaryNote(command as Command.UpdatePrimaryNote) }

    fun applyRemoteNumberNote(
        scope: HistoryScope,
        note: PrimaryNote,
    ): HistoryTicket<HistoryOperationResult<Boolean>> = submit(
        Command.ApplyRemoteNote(scope, note),
    ) { command -> executeApplyRemoteNote(command as Command.ApplyRemoteNote) }

    fun applyRemoteNumberNotes(
        scope: HistoryScope,
        notes: List<PrimaryNote>,
    ): HistoryTicket<HistoryOperationResult<Boolean>> = submit(
        Command.ApplyRemoteNotes(scope, notes.toList()),
    ) { command -> executeApplyRemoteNotes(command as Command.ApplyRemoteNotes) }

    fun queueNoteForDelivery(
        scope: HistoryScope,
        note: PrimaryNote,
    ): HistoryTicket<HistoryOperationResult<Unit>> = submit(
        Command.QueueNote(scope, note),
    ) { command -> executeQueueNote(command as Command.QueueNote) }

    fun updateActivityNote(
        scope: HistoryScope,
        commandId: String,
        note: String,
    ): HistoryTicket<HistoryOperationResult<Unit>> = submit(
        Command.UpdateActivityNote(scope, commandId, note),
    ) { command -> executeUpdateActivityNote(command as Command.UpdateActivityNote) }

    fun setPinned(
        scope: HistoryScope,
        phoneNumber: String,
        pinned: Boolean,
    ): HistoryTicket<HistoryOperationResult<Boolean>> = submit(
        Command.SetPinned(scope, phoneNumber, pinned),
    ) { command -> executeSetPinned(command as Command.SetPinned) }

    fun primaryNotes(
        scope: HistoryScope,
        connection: HistoryConnectionToken,
    ): HistoryTicket<HistoryOperationResult<HistoryNoteSnapshot>> = submit(
        Command.NotesForConnection(scope, connection),
    ) { command -> executeNotesForConnection(command as Command.NotesForConnection) }

    fun markNoteSent(
        scope: HistoryScope,
        connection: HistoryConnectionToken,
        note: PrimaryNote,
    ): HistoryTicket<HistoryOperationResult<Unit>> = submit(
        Command.MarkNoteSent(scope, connection, note),
    ) { command -> executeMarkNoteSent(command as Command.MarkNoteSent) }

    private fun <T> submit(
        command: Command,
        execute: (Command) -> T,
    ): HistoryTicket<T> {
        val result = CompletableDeferred<T>()
        val request = Request(command, result, execute)
        // Once close has run, the request is never queued and its ticket fails at once.
        if (commands.trySend(request).isFailure) {
            result.completeExceptionally(IllegalStateException("历史运行时已停止"))
        }
        return HistoryTicket(result, runtimeScope)
    }

    // One repository per scope, created on first use and kept for the runtime's lifetime.
    private fun repository(scope: HistoryScope): ActivityHistoryRepository = repositories.getOrPut(scope) {
        ActivityHistoryRepository(persistenceFactory(scope))
    }

    private fun executeLoad(scope: HistoryScope): HistoryLoadResult {
        // runRepository turns a thrown error into an Unavailable result, so a failing load is both
        // published and logged rather than thrown.
        val result = runRepository(scope) {
            repository(scope).loadResult()
        }
        publish(scope, result)
        logFailure(scope, result)
        return result
    }

    private fun executeRecord(command: Command.Record): HistoryOperationResult<Unit> = runMutation(command.scope) {
        repository(command.scope).recordResult(
            commandId = command.commandId,
            phoneNumber = command.phoneNumber,
            action = command.action,
            occurredAt = command.occurredAt,
            result = command.result,
        )
    }

    private fun executeUpdatePrimaryNote(
        command: Command.UpdatePrimaryNote,
    ): HistoryOperationResult<PrimaryNote> = runMutation(command.scope) {
        repository(command.scope).updateNumberNoteResult(
            phoneNumber = command.phoneNumber,
            note = command.note,
            updatedAt = command.updatedAt,
        )
    }.also { result ->
        if (result is HistoryOperationResult.Applied) {
            // Only applied edits are queued, keyed by the phone number in the returned note; the
            // note replaces any earlier pending one for that number without the timestamp check
            // that executeQueueNote makes.
            pendingNotes.getOrPut(command.scope) { LinkedHashMap() }[result.value.phoneNumber] = result.value
        }
    }

    private fun executeApplyRemoteNote(
        command: Command.ApplyRemoteNote,
    ): HistoryOperationResult<Boolean> = runMutation(command.scope) {
        repository(command.scope).applyRemoteNumberNoteResult(command.note)
    }

    private fun executeApplyRemoteNotes(
        command: Command.ApplyRemoteNotes,
    ): HistoryOperationResult<Boolean> = runMutation(command.scope) {
        var changed = false
        var rejection: HistoryFailure? = null
        // Every note is tried even after a rejection; the last rejection is kept and makes the
        // whole batch Rejected, even if other notes changed. Example: first note changes, second
        // rejected, third unchanged gives Rejected with the second note's failure, and runMutation
        // then publishes that failure instead of reloading.
        command.notes.forEach { note ->
            when (val result = repository(command.scope).applyRemoteNumberNoteResult(note)) {
                is HistoryOperationResult.Applied -> changed = changed || result.value
                is HistoryOperationResult.Rejected -> rejection = result.failure
            }
        }
        rejection?.let { HistoryOperationResult.Rejected(it) }
            ?: HistoryOperationResult.Applied(changed)
    }

    // This path skips runMutation, so it neither reloads nor publishes state. Example: pending
    // note at 10:00Z and incoming at 09:00Z keeps the 10:00Z note; an unparseable timestamp also
    // keeps the current note.
    private fun executeQueueNote(command: Command.QueueNote): HistoryOperationResult<Unit> {
        val notes = pendingNotes.getOrPut(command.scope) { LinkedHashMap() }
        val current = notes[command.note.phoneNumber]
        if (current == null || isNewerOrSame(command.note.updatedAt, current.updatedAt)) {
            notes[command.note.phoneNumber] = command.note
        }
        return HistoryOperationResult.Applied(Unit)
    }

    private fun executeUpdateActivityNote(
        command: Command.UpdateActivityNote,
    ): HistoryOperationResult<Unit> = runMutation(command.scope) {
        repository(command.scope).updateActivityNoteResult(command.commandId, command.note)
    }

    private fun executeSetPinned(
        command: Command.SetPinned,
    ): HistoryOperationResult<Boolean> = runMutation(command.scope) {
        repository(command.scope).setPinnedResult(command.phoneNumber, command.pinned)
    }

    private fun executeNotesForConnection(
        command: Command.NotesForConnection,
    ): HistoryOperationResult<HistoryNoteSnapshot> {
        // A token whose scope hash differs from the command's scope is rejected without touching
        // the repository.
        if (command.connection.scopeHash != command.scope.hash) {
            return HistoryOperationResult.Rejected(
                historyUnavailable(IllegalArgumentException("历史连接身份已切换")),
            )
        }
        // executeLoad also publishes the loaded state, so asking for notes refreshes observers as
        // a side effect.
        return when (val loaded = executeLoad(command.scope)) {
            HistoryLoadResult.Empty -> HistoryOperationResult.Applied(
                HistoryNoteSnapshot(
                    scope = command.scope,
                    connection = command.connection,
                    notes = mergePending(command.scope, emptyList()),
                ),
            )

            is HistoryLoadResult.Loaded -> {
                // Each group's stored primary note and its update time become one persisted note.
                val persisted = loaded.groups.map { group ->
                    PrimaryNote(group.phoneNumber, group.primaryNote, group.primaryNoteUpdatedAt)
                }
                HistoryOperationResult.Applied(
                    HistoryNoteSnapshot(
                        scope = command.scope,
                        connection = command.connection,
                        notes = mergePending(command.scope, persisted),
                    ),
                )
            }

            is HistoryLoadResult.Corrupt -> HistoryOperationResult.Rejected(loaded.failure)
            is HistoryLoadResult.Unavailable -> HistoryOperationResult.Rejected(loaded.failure)
        }
    }

    private fun executeMarkNoteSent(command: Command.MarkNoteSent): HistoryOperationResult<Unit> {
        if (command.connection.scopeHash != command.scope.hash) {
            return HistoryOperationResult.Rejected(
                historyUnavailable(IllegalArgumentException("历史连接身份已切换")),
            )
        }
        val notes = pendingNotes[command.scope]
        if (notes != null) {
            // The pending note is removed only if it equals the note that was sent, so an edit
            // queued after the send stays pending for the next delivery.
            if (notes[command.note.phoneNumber] == command.note) {
                notes.remove(command.note.phoneNumber)
            }
            // Dropping the empty map keeps pendingNotes holding only scopes with work left.
            if (notes.isEmpty()) pendingNotes.remove(command.scope)
        }
        return HistoryOperationResult.Applied(Unit)
    }

    private fun <T> runRepository(
        scope: HistoryScope,
        operation: () -> T,
    ): T = try {
        operation()
    } catch (error: Throwable) {
        HistoryLoadResult.Unavailable(historyUnavailable(error)) as T
    }

    private fun <T> runMutation(
        scope: HistoryScope,
        operation: () -> HistoryOperationResult<T>,
    ): HistoryOperationResult<T> {
        // A thrown error becomes a Rejected result, so every mutation ticket completes normally
        // and the failure reaches the state flow.
        val result = try {
            operation()
        } catch (error: Throwable) {
            HistoryOperationResult.Rejected(historyUnavailable(error))
        }
        when (result) {
            is HistoryOperationResult.Applied -> {
                // The reload happens after every applied change, including Applied(false), so
                // published groups always reflect storage.
                val loaded = runRepository(scope) { repository(scope).loadResult() }
                publish(scope, loaded)
                logFailure(scope, loaded)
            }

            is HistoryOperationResult.Rejected -> {
                // On rejection the earlier groups are kept and only the failure is shown and
                // logged.
                publishFailure(scope, result.failure)
                logger(scope, result.failure)
            }
        }
        return result
    }

    private fun mergePending(
        scope: HistoryScope,
        persisted: List<PrimaryNote>,
    ): List<PrimaryNote> {
        // Persisted notes are entered first; a pending note then replaces one for the same number
        // only when its time is the same or newer, and pending notes for new numbers are appended.
        // Example: persisted 10:00Z and pending 10:05Z for one number gives the pending note; a
        // pending note with an unparseable time loses to a persisted one but is still added when
        // none exists.
        val merged = LinkedHashMap<String, PrimaryNote>()
        persisted.forEach { merged[it.phoneNumber] = it }
        pendingNotes[scope].orEmpty().values.forEach { pending ->
            val existing = merged[pending.phoneNumber]
            if (existing == null || isNewerOrSame(pending.updatedAt, existing.updatedAt)) {
                merged[pending.phoneNumber] = pending
            }
        }
        return merged.values.toList()
    }

    private fun publish(scope: HistoryScope, result: HistoryLoadResult) {
        when (result) {
            // Empty clears the groups and any earlier failure.
            HistoryLoadResult.Empty -> updateState(scope, loading = false, groups = emptyList())
            // Shown as the repository orders them: pinned first, then the newest activity.
            is HistoryLoadResult.Loaded -> updateState(scope, loading = false, groups = repository(scope).groups())
            is HistoryLoadResult.Corrupt -> publishFailure(scope, result.failure)
            is HistoryLoadResult.Unavailable -> publishFailure(scope, result.failure)
        }
    }

    // The groups shown before stay in place; only loading is cleared and the failure set.
    private fun publishFailure(scope: HistoryScope, failure: HistoryFailure) {
        val flow = stateFlow(scope)
        val current = flow.value
        flow.value = current.copy(loading = false, failure = failure)
    }

    // Replaces the whole state; failure defaults to null, so a successful publish clears an
    // earlier failure.
    private fun updateState(
        scope: HistoryScope,
        loading: Boolean,
        groups: List<HistoryGroup>,
        failure: HistoryFailure? = null,
    ) {
        stateFlow(scope).value = HistoryRuntimeState(scope, loading, groups, failure)
    }

    // Shared by state() and the worker, so creation happens under the lock and both sides get the
    // same flow.
    private fun stateFlow(scope: HistoryScope): MutableStateFlow<HistoryRuntimeState> = synchronized(stateLock) {
        stateFlows.getOrPut(scope) {
            MutableStateFlow(HistoryRuntimeState(scope = scope))
        }
    }

    // Empty and Loaded results are not logged.
    private fun logFailure(scope: HistoryScope, result: HistoryLoadResult) {
        when (result) {
            is HistoryLoadResult.Corrupt -> logger(scope, result.failure)
            is HistoryLoadResult.Unavailable -> logger(scope, result.failure)
            else -> Unit
        }
    }

    // Equal instants count as newer, so a tie lets the candidate win; if either string fails to
    // parse, the result is false.
    private fun isNewerOrSame(candidate: String, current: String): Boolean = try {
        !Instant.parse(candidate).isBefore(Instant.parse(current))
    } catch (_: Throwable) {
        false
    }

    // Closing the channel stops new submissions; cancelling straight after may leave requests that
    // are still queued unprocessed.
    override fun close() {
        commands.close()
        runtimeScope.cancel()
    }

    companion object {
        private const val TAG = "HistoryRuntime"

        /**
         * Volatile so the lock-free read in process sees an instance published by another thread.
         */
        @Volatile
        private var processInstance: HistoryRuntime? = null

        /**
         * Checks first without locking, then again inside the lock, so at most one instance is
         * built; it captures the application context instead of the given one, since the instance
         * lives as long as the process, and persistence is opened per scope hash.
         */
        fun process(context: Context): HistoryRuntime {
            processInstance?.let { return it }
            val applicationContext = context.applicationContext
            return synchronized(this) {
                processInstance ?: HistoryRuntime(
                    persistenceFactory = { scope ->
                        AndroidHistoryPersistence(applicationContext, scope.hash)
                    },
                ).also { processInstance = it }
            }
        }
    }
}
