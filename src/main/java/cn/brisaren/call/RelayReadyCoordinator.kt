/*
 * Runs the steps that follow a ready signal. It publishes online status, finishes the control
 * plane and starts history sync synchronously, in that order. It then loads the paired session on
 * the IO dispatcher and hands the result back through post, which by default runs inline on that
 * IO thread. The returned job lets callers cancel or await the load.
 */
package cn.brisaren.call

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class RelayReadyCoordinator(
    private val publishOnline: () -> Unit,
    private val finishControlPlane: () -> Unit,
    private val startHistorySync: () -> Unit,
    private val loadPairedSession: () -> PairedSessionSnapshot?,
    private val post: (() -> Unit) -> Unit = { action -> action() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val onPairedSessionLoaded: (PairedSessionSnapshot?) -> Unit,
) {
    fun onReady(scope: CoroutineScope): Job {
        publishOnline()
        finishControlPlane()
        startHistorySync()
        return scope.launch(ioDispatcher) {
            // Any exception during loading becomes null, so onPairedSessionLoaded is still called.
            val pairedSession = runCatching(loadPairedSession).getOrNull()
            post { onPairedSessionLoaded(pairedSession) }
        }
    }
}
