/*
 * Pairs this device by access code and saves the returned credentials as the paired session,
 * returning the response or any failure as a Result.
 */
package cn.brisaren.call

import androidx.compose.runtime.MutableState
import java.time.Instant

internal suspend fun joinWithAccessCode(
    store: AndroidTokenStore,
    snapshot: AndroidStartupSnapshot,
    code: MutableState<String>,
) = runCatching {
    val pairingApi = PairingApi()
    // The same device ID goes to the server and into the saved session.
    val deviceId = store.getOrCreateDeviceId()
    val deviceName = snapshot.deviceAlias.name
    val paired = pairingApi.joinWithAccessCode(
        code = code.value,
        deviceId = deviceId,
        deviceName = deviceName,
        directSendSupported = snapshot.directSmsEnabled,
    )
    // A missing relay URL falls back to a fixed default address, and a missing update time becomes
    // now.
    store.savePaired(
        PairedSessionSnapshot(
            serverUrl = paired.relayUrl ?: "https://relay.call-app.example",
            serverInstanceId = paired.serverInstanceId,
            username = paired.username,
            token = paired.token,
            deviceId = deviceId,
            deviceName = deviceName,
            deviceNameUpdatedAt = paired.updatedAt ?: Instant.now().toString(),
        )
    )
    paired
}
