package cn.brisaren.call

import androidx.compose.runtime.MutableState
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
        errorState.value = userFacingError(
            exception.message,
            "接入码生成失败，请稍后重试",
        )
    }
    // Runs on success, failure and cancellation alike, since runCatching catches every Throwable.
    busyState.value = false
}
