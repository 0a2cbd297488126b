/*
 * One validated group member; updatedAt is null when absent or blank.
 */
package cn.brisaren.call

data class GroupDevice(
    val deviceId: String,
    val platform: String,
    val name: String,
    val online: Boolean,
    val active: Boolean,
    val updatedAt: String?,
)
