/*
 * Creates a new device group from the current paired session and saves the returned credentials as
 * the new paired session; runCatching turns any failure into a failed Result.
 */
package cn.brisaren.call

import java.time.Instant

internal suspend fun createGroupResult(
    session: PairedSessionSnapshot,
    name: String,
    store: AndroidTokenStore,
    startup: AndroidStartupSnapshot,
) = runCatching {
    val groupApi = GroupApi()
    val created = groupApi.createNewGroup(
        serverUrl = session.serverUrl,
        token = session.token,
        displayName = name.ifBlank { null },
    )
    // Falls back to the old server URL and the current time when the response omits them, and
    // keeps the same device ID.
    store.savePaired(
        PairedSessionSnapshot(
            serverUrl = created.relayUrl ?: session.serverUrl,
            serverInstanceId = created.serverInstanceId,
            username = created.username,
            token = created.token,
            deviceId = session.deviceId,
            deviceName = startup.deviceAlias.name,
            deviceNameUpdatedAt = created.updatedAt ?: Instant.now().toString(),
        )
    )
    created
}
