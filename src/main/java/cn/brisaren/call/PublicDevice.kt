/*
 * Holds one device entry as decoded from a device.presence frame.
 */
package cn.brisaren.call

data class PublicDevice(
    val deviceId: String,
    val platform: String,
    val name: String,
    val online: Boolean,
    val trusted: Boolean = true,
    val active: Boolean = false,
    val updatedAt: String? = null,
)
