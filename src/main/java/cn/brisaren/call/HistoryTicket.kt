/*
 * Exposes a pending result for polling, suspending await, or callback delivery on a supplied
 * scope.
 */
package cn.brisaren.call

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HistoryTicket<T> internal constructor(
    private val result: CompletableDeferred<T>,
    private val completionScope: CoroutineScope,
) {
    fun isCompleted(): Boolean = result.isCompleted
    suspend fun await(): T = result.await()
    /**
     * Each call launches its own coroutine, so a callback registered after completion still runs.
     */
    fun onComplete(callback: (T) -> Unit) {
        completionScope.launch {
            callback(result.await())
        }
    }
}
