/*
 * Submits a temporary access code on the IO dispatcher. It restarts the relay on success or shows
 * a user-facing error on failure.
 */
package cn.brisaren.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitTemporaryAccessCode(
    store: AndroidTokenStore,
    snapshot: AndroidStartupSnapshot,
    code: MutableState<String>,
    restartRelayAfterPairing: () -> Unit,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) {
        joinWithAccessCode(store = store, snapshot = snapshot, code = code)
    }
    result.onSuccess {
        restartRelayAfterPairing()
    }
    result.onFailure { caught ->
        error.value = userFacingError(
            caught.message,
            "加入失败，请检查电脑端的十分钟接入码",
        )
    }
    // Reset after both success and failure, so the caller's busy flag is cleared either way.
    busy.value = false
}
