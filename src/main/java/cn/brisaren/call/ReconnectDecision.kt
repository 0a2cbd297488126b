/*
 * Outcome of a connection ending: stop, retry after a delay, or stale.
 */
package cn.brisaren.call

sealed interface ReconnectDecision {
    data object NoReconnect : ReconnectDecision

    data class Schedule(val delayMillis: Long) : ReconnectDecision

    data object Ignored : ReconnectDecision
}
