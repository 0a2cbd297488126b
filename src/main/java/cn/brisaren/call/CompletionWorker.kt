/*
 * Runs work on an executor so that onFinished runs once in every case. That holds when the work
 * succeeds, when it throws, and when the executor rejects the task.
 */
package cn.brisaren.call

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

object CompletionWorker {
    fun submit(executor: Executor, work: () -> Unit, onFinished: () -> Unit) {
        try {
            executor.execute {
                try {
                    work()
                } catch (_: Exception) {
                    // Failures of the work are swallowed; onFinished still runs.
                } finally {
                    onFinished()
                }
            }
        } catch (_: RejectedExecutionException) {
            // When the executor rejects the task, onFinished runs right away on the calling
            // thread.
            onFinished()
        }
    }
}
