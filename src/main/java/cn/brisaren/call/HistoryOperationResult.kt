/*
 * Wraps an operation's outcome as either an applied value or a failure.
 */
package cn.brisaren.call

sealed interface HistoryOperationResult<out T> {
    data class Applied<T>(val value: T) : HistoryOperationResult<T>

    data class Rejected(val failure: HistoryFailure) : HistoryOperationResult<Nothing>
}
