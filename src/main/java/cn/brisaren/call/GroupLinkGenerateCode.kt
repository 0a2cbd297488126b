package cn.brisaren.call

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateGroupLinkCode(
    session: PairedSessionSnapshot,
    codeState: MutableState<GroupAccessCode?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    runCatching {
        // Only the request runs on IO; state writes happen back in the caller's context.
        withContext(Dispatchers.IO) {
            GroupApi().createAccessCode(session.serverUrl, session.token)
        }
    }.onSuccess { code ->
        codeState.value = code
    }.onFailure { exception ->
        // A cancelled caller gets its cancellation back instead of an error message.
        if (exception is CancellationException) throw exception
        errorState.value = userFacingError(
            exception.message,
            "接入码生成失败，请稍后重试",
        )
    }
    // Runs on success and failure; a cancellation has already left above.
    busyState.value = false
}
