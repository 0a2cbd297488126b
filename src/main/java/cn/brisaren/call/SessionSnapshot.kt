/*
 * Immutable session record; if serverInstanceId is omitted, it is null.
 */
package cn.brisaren.call

data class SessionSnapshot(
    val serverUrl: String,
    val username: String,
    val token: String,
    val deviceId: String,
    val serverInstanceId: String? = null,
)
