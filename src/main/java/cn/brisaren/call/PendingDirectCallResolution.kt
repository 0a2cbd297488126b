/*
 * A closed set of outcomes: Ignored carries no data, the other four carry a DialCommand, and
 * Cancelled also carries a HistoryConnectionToken.
 */
package cn.brisaren.call

sealed class PendingDirectCallResolution {
    object Ignored : PendingDirectCallResolution()
    data class Retry(val command: DialCommand) : PendingDirectCallResolution()
    data class Denied(val command: DialCommand) : PendingDirectCallResolution()
    data class Expired(val command: DialCommand) : PendingDirectCallResolution()
    data class Cancelled(val command: DialCommand, val connection: HistoryConnectionToken) : PendingDirectCallResolution()
}
