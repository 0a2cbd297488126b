/*
 * Tracks one scope's history view: the loading flag, groups and any failure.
 */
package cn.brisaren.call

data class HistoryRuntimeState(
    val scope: HistoryScope,
    val loading: Boolean = true,
    val groups: List<HistoryGroup> = emptyList(),
    val failure: HistoryFailure? = null
)
