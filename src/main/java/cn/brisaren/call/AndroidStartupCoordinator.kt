/*
 * Loads startup state off the caller's thread and hands the outcome to a callback on the main
 * dispatcher. Any Throwable from the load becomes an Unavailable result instead of escaping the
 * coroutine.
 */
package cn.brisaren.call

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AndroidStartupCoordinator(
    private val load: () -> AndroidStartupSnapshot,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    fun start(
        scope: CoroutineScope,
        onResult: (AndroidStartupResult) -> Unit,
    ): Job {
        return scope.launch(ioDispatcher) {
            val result = try {
                AndroidStartupResult.Loaded(load())
            } catch (error: Throwable) {
                AndroidStartupResult.Unavailable(error)
            }

            // Switches to callbackDispatcher so the callback can touch UI state without changing
            // threads itself.
            withContext(callbackDispatcher) {
                onResult(result)
            }
        }
    }
}
