/*
 * Closed set of outcomes for loading history: loaded groups, empty, or a failure marked
 * unavailable or corrupt. Because the interface is sealed, a when expression over it can be
 * exhaustive.
 */
package cn.brisaren.call

sealed interface HistoryLoadResult {
    data class Loaded(val groups: List<HistoryGroup>) : HistoryLoadResult
    data object Empty : HistoryLoadResult
    data class Unavailable(val failure: HistoryFailure) : HistoryLoadResult
    data class Corrupt(val failure: HistoryFailure) : HistoryLoadResult
}
