/*
 * Holds what is needed to reconnect a paired device; PairedReconnect.resolve copies it with a
 * fresh serverUrl.
 */
package cn.brisaren.call

data class PairedSessionSnapshot(
    val serverUrl: String,
    val serverInstanceId: String,
    val username: String,
    val token: String,
    val deviceId: String,
    val deviceName: String,
    val deviceNameUpdatedAt: String? = null,
)
