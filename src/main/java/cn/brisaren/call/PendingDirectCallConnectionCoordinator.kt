/*
 * Wraps PendingDirectCallAction and records which HistoryConnectionToken each retained command is
 * bound to, with both kept under this object's lock. A binding is added only after the action
 * accepts the command. resolvePermission dials only while that token is still the current
 * connection and isCurrentSocket agrees; otherwise it rejects the command and reports Cancelled.
 * cancelForConnection does the same for every command bound to a given connection.
 */
package cn.brisaren.call

internal class PendingDirectCallConnectionCoordinator(
    private val action: PendingDirectCallAction = PendingDirectCallAction(),
) {
    /**
     * Maps command id to its connection token.
     */
    private val bindings = mutableMapOf<String, HistoryConnectionToken>()

    @Synchronized
    fun retain(command: DialCommand, connection: HistoryConnectionToken): Boolean {
        if (!action.retain(command)) return false
        bindings[command.commandId] = connection
        return true
    }

    @Synchronized
    fun pending(): DialCommand? = action.pending()

    @Synchronized
    fun connection(commandId: String): HistoryConnectionToken? = bindings[commandId]

    @Synchronized
    fun resolvePermission(
        commandId: String,
        granted: Boolean,
        currentConnection: HistoryConnectionToken,
        currentSocket: RelayTextSocket,
        isCurrentSocket: (HistoryConnectionToken, RelayTextSocket) -> Boolean,
    ): PendingDirectCallResolution {
        val token = bindings[commandId] ?: return PendingDirectCallResolution.Ignored
        // A stale connection or socket cancels the command even when permission was granted; if
        // the action no longer holds the id, the result is Ignored.
        if (token != currentConnection || !isCurrentSocket(token, currentSocket)) {
            bindings.remove(commandId)
            val command = action.reject(commandId) ?: return PendingDirectCallResolution.Ignored
            return PendingDirectCallResolution.Cancelled(command, token)
        }
        // The binding is removed before delegating, so whatever the action returns, no entry is
        // left for this id.
        bindings.remove(commandId)
        return action.resolvePermission(commandId, granted)
    }

    @Synchronized
    fun expireIfNeeded(commandId: String): DialCommand? {
        // A still-valid command keeps its binding; only an expired command loses it.
        val command = action.expireIfNeeded(commandId) ?: return null
        bindings.remove(commandId)
        return command
    }

    @Synchronized
    fun reject(commandId: String): DialCommand? {
        bindings.remove(commandId)
        return action.reject(commandId)
    }

    @Synchronized
    fun cancelForConnection(connection: HistoryConnectionToken): List<PendingDirectCallCancellation> {
        // The ids are copied into a list first because the loop below removes entries from
        // bindings.
        val commandIds = bindings.filterValues { it == connection }.keys.toList()
        return commandIds.mapNotNull { commandId ->
            val token = bindings.remove(commandId) ?: return@mapNotNull null
            // Ids whose command the action no longer holds are unbound but not reported.
            action.reject(commandId)?.let { PendingDirectCallCancellation(it, token) }
        }
    }

    @Synchronized
    fun clear() {
        bindings.clear()
        action.clear()
    }
}
