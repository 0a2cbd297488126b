/*
 * Tracks which relay connection attempt is current and decides the reconnect backoff. Each attempt
 * gets a token with a fresh generation and a random id, and open, terminal, socket-binding and
 * send calls that carry an older token are ignored or refused. A terminal event on the current
 * attempt clears it and, unless reconnect is off or the owner has stopped, marks a reconnect
 * pending with an exponential delay. A timer or an immediate request then begins the next attempt.
 * All public methods are synchronized on the instance, and stop is permanent.
 */
package cn.brisaren.call

import cn.brisaren.call.ReconnectDecision.Ignored
import cn.brisaren.call.ReconnectDecision.NoReconnect
import cn.brisaren.call.ReconnectDecision.Schedule
import java.util.UUID

class RelayConnectionOwnership(
    private val maxRetryDelayMillis: Long = 30_000,
    private val initialRetryDelayMillis: Long = 500,
) {
    private var nextGeneration = 0L
    private var activeGeneration: Long? = null
    private var activeToken: HistoryConnectionToken? = null
    private var activeSocket: RelayTextSocket? = null
    /**
     * Count of scheduled reconnects since the last successful open; sets the backoff exponent.
     */
    private var retry = 0
    private var reconnectPending = false
    private var stopped = false

    /**
     * Only one attempt at a time: none while one is active, while a reconnect is pending, or after
     * stop.
     */
    @Synchronized fun canBeginConnection(): Boolean = !stopped && activeGeneration == null && !reconnectPending

    @Synchronized fun beginConnection(): Long? =
        beginConnection(DEFAULT_SCOPE_HASH)?.generation

    @Synchronized fun beginConnection(scopeHash: String): HistoryConnectionToken? {
        if (!canBeginConnection()) return null
        reconnectPending = false
        nextGeneration += 1
        // The random id keeps tokens unequal even when scope and generation match.
        return HistoryConnectionToken(scopeHash, nextGeneration, UUID.randomUUID().toString()).also {
            activeGeneration = nextGeneration
            activeToken = it
            activeSocket = null
        }
    }

    @Synchronized fun isCurrent(generation: Long): Boolean = activeGeneration == generation

    @Synchronized fun isCurrent(token: HistoryConnectionToken): Boolean = activeToken == token

    @Synchronized fun onOpen(generation: Long) {
        if (isCurrent(generation)) retry = 0
    }

    @Synchronized fun onOpen(token: HistoryConnectionToken) {
        if (isCurrent(token)) retry = 0
    }

    @Synchronized fun onTerminal(generation: Long, reconnect: Boolean): ReconnectDecision {
        if (!isCurrent(generation)) return Ignored
        return onCurrentTerminal(reconnect)
    }

    @Synchronized fun onTerminal(token: HistoryConnectionToken, reconnect: Boolean): ReconnectDecision {
        if (!isCurrent(token)) return Ignored
        return onCurrentTerminal(reconnect)
    }

    private fun onCurrentTerminal(reconnect: Boolean): ReconnectDecision {
        activeGeneration = null
        activeToken = null
        activeSocket = null
        if (!reconnect || stopped) return NoReconnect
        // Doubling is capped at shift 6 and at the maximum: with the defaults, retry 0 gives 500
        // ms, 3 gives 4000, and 6 gives 32000, which is cut to 30000.
        val delay = minOf(maxRetryDelayMillis, initialRetryDelayMillis * (1L shl minOf(retry, 6)))
        retry += 1
        reconnectPending = true
        return Schedule(delay)
    }

    @Synchronized fun onReconnectTimer(): Long? = onReconnectTimer(DEFAULT_SCOPE_HASH)?.generation

    @Synchronized fun onReconnectTimer(scopeHash: String): HistoryConnectionToken? =
        if (stopped || !reconnectPending || activeGeneration != null) null else {
            // Cleared first because beginConnection refuses while a reconnect is pending.
            reconnectPending = false
            beginConnection(scopeHash)
        }

    @Synchronized fun requestImmediateReconnect(): Long? =
        requestImmediateReconnect(DEFAULT_SCOPE_HASH)?.generation

    @Synchronized fun requestImmediateReconnect(scopeHash: String): HistoryConnectionToken? =
        if (stopped || !reconnectPending || activeGeneration != null) null else {
            reconnectPending = false
            beginConnection(scopeHash)
        }

    @Synchronized fun bindSocket(token: HistoryConnectionToken, socket: RelayTextSocket): Boolean {
        if (!isCurrent(token)) return false
        activeSocket = socket
        return true
    }

    @Synchronized fun isCurrentSocket(token: HistoryConnectionToken, socket: RelayTextSocket): Boolean =
        activeToken == token && activeSocket === socket

    @Synchronized fun sendIfCurrent(
        token: HistoryConnectionToken,
        socket: RelayTextSocket,
        payload: String,
    ): Boolean {
        // The socket is compared by identity, so a replaced socket under the same token cannot
        // send.
        if (activeToken != token || activeSocket !== socket) return false
        return socket.send(payload)
    }

    @Synchronized fun hasReconnectPending(): Boolean = reconnectPending

    /**
     * Also drops any pending reconnect, so later timer or immediate requests return null.
     */
    @Synchronized fun stop() {
        stopped = true
        activeGeneration = null
        activeToken = null
        activeSocket = null
        reconnectPending = false
    }

    companion object {
        private val DEFAULT_SCOPE_HASH = "0".repeat(64)
    }
}
