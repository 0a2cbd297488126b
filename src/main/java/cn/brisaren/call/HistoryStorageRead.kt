/*
 * Lists storage read outcomes: nothing stored, a loaded string, or a corrupt or unavailable
 * failure.
 */
package cn.brisaren.call

internal sealed interface HistoryStorageRead {
    data object Empty : HistoryStorageRead
    data class Loaded(val value: String) : HistoryStorageRead
    data class Corrupt(val failure: HistoryFailure) : HistoryStorageRead
    data class Unavailable(val failure: HistoryFailure) : HistoryStorageRead
}
