/*
 * Runs group creation on the IO dispatcher, then reports success through the callback or a
 * user-facing error, and clears the busy flag either way.
 */
package cn.brisaren.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runGroupCreation(
    session: PairedSessionSnapshot,
    name: String,
    store: AndroidTokenStore,
    startup: AndroidStartupSnapshot,
    onCreated: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) {
        createGroupResult(session, name, store, startup)
    }
    result.onSuccess { onCreated() }
    // The failure's message is passed along with a fixed fallback text.
    result.onFailure { failure ->
        error.value = userFacingError(failure.message, "创建新设备组失败，请稍后重试")
    }
    busy.value = false
}
