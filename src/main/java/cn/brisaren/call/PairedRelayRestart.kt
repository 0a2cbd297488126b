/*
 * Runs the stop, clear and start callbacks in that fixed order on the calling thread.
 */
package cn.brisaren.call

object PairedRelayRestart {
    fun execute(
        stopOldService: () -> Unit,
        clearOldRuntime: () -> Unit,
        startNewSession: () -> Unit,
    ) {
        stopOldService()
        clearOldRuntime()
        startNewSession()
    }
}
