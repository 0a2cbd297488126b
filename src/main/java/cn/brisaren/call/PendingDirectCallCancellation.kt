/*
 * Pairs a cancelled dial command with the connection token it was bound to.
 */
package cn.brisaren.call

internal data class PendingDirectCallCancellation(
    val command: DialCommand,
    val connection: HistoryConnectionToken,
)
