/*
 * Checks for an app update against a fixed manifest address using the build's version name, then
 * hands the result to Compose state.
 */
package cn.brisaren.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkForUpdate(
    updateApi: UpdateApi,
    updateResult: MutableState<UpdateCheckResult>,
    updateBusy: MutableState<Boolean>,
) {
    val next = updateApi.check(
        manifestUrl = "https://dl.call-app.example/manifest.json",
        currentVersion = BuildConfig.VERSION_NAME,
    )
    // The result is stored before the busy flag clears, and both writes happen on the main thread.
    withContext(Dispatchers.Main) {
        updateResult.value = next
        updateBusy.value = false
    }
}
