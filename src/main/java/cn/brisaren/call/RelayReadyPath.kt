/*
 * Runs the three ready steps synchronously in fixed order: online, control plane, history sync.
 */
package cn.brisaren.call

internal class RelayReadyPath(
    private val publishOnline: () -> Unit,
    private val finishControlPlane: () -> Unit,
    private val startHistorySync: () -> Unit,
) {
    fun onReady() {
        publishOnline()
        finishControlPlane()
        startHistorySync()
    }
}
