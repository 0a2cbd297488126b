package cn.brisaren.call

data class AndroidConnectionSettingRow(
  val icon: String,
  val title: String,
  val subtitle: String,
  val status: String,
)
