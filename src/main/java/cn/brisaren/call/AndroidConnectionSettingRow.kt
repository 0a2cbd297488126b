/*
 * Groups the text of one connection-setting row as plain strings.
 */
package cn.brisaren.call

data class AndroidConnectionSettingRow(
  val icon: String,
  val title: String,
  val description: String,
  val value: String,
)
