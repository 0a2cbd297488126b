/*
 * Fetches a scope's primary notes for one connection and encodes them into payloads. It then sends
 * each payload through the ownership check and marks the notes as sent. Encoding happens in the
 * completion callback, while sending and marking run inside post, which by default calls the
 * action at once. A rejected fetch goes to reportFailure instead.
 */
package cn.brisaren.call

internal class HistorySyncCoordinator(
    private val runtime: HistoryRuntime,
    private val ownership: RelayConnectionOwnership,
    private val post: ((() -> Unit) -> Unit) = { action ->
        action()
    },
    private val reportFailure: (HistoryFailure) -> Unit = {}
) {
    private data class PreparedSnapshot(
        val notes: List<PrimaryNote>,
        val payloads: List<String>
    )

    fun start(
        scope: HistoryScope,
        connection: HistoryConnectionToken,
        socket: RelayTextSocket
    ) {
        runtime.primaryNotes(scope, connection).onComplete { result ->
            val prepared = (result as? HistoryOperationResult.Applied)?.value?.let { snapshot ->
                PreparedSnapshot(
                    notes = snapshot.notes,
                    payloads = ProtocolCodec.noteSnapshots(snapshot.notes)
                )
            }
            post {
                when (result) {
                    is HistoryOperationResult.Rejected -> reportFailure(result.failure)
                    is HistoryOperationResult.Applied -> {
                        val snapshot = prepared ?: return@post
                        // Notes are only marked as sent once every payload went out.
                        for (payload in snapshot.payloads) {
                            // Stopping at the first refused send leaves every note unmarked, even
                            // when earlier payloads already went out.
                            if (!ownership.sendIfCurrent(connection, socket, payload)) return@post
                        }
                        snapshot.notes.forEach { note ->
                            runtime.markNoteSent(scope, connection, note)
                        }
                    }
                }
            }
        }
    }
}
