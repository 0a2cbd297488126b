/*
 * A device display name paired with the updatedAt text that DeviceAliasPolicy compares.
 */
package cn.brisaren.call

data class DeviceAliasRecord(
    val name: String,
    val updatedAt: String,
)
