/*
 * Group header plus its valid devices, as returned by current and rename.
 */
package cn.brisaren.call

data class GroupSnapshot(
    val group: GroupInfo,
    val devices: List<GroupDevice>,
)
