/*
 * Retries a pending update install, then clears the busy flag and recomputes the pending flag on
 * the main thread.
 */
package cn.brisaren.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun retryPendingInstall(
    updateApi: UpdateApi,
    store: AndroidTokenStore,
    pendingInstallBusy: MutableState<Boolean>,
    pendingInstall: MutableState<Boolean>,
) {
    val installed = updateApi.retryPendingInstall(store.context())
    withContext(Dispatchers.Main) {
        pendingInstallBusy.value = false
        // Stays pending if an install is still queued or this retry did not succeed.
        pendingInstall.value = updateApi.hasPendingInstall(store.context()) || !installed
    }
}
