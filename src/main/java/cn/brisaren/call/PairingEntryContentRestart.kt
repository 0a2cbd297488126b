package cn.brisaren.call

import androidx.compose.runtime.Composer

class PairingEntryContentRestart(
    val title: String,
    val subtitle: String,
    val hint: String,
    val showAction: Boolean,
    val enabled: Boolean,
    val label: String,
    val onFirst: (String) -> Unit,
    val onSecond: (String) -> Unit,
    val onThird: (String) -> Unit,
    val onPrimary: () -> Unit,
    val onSecondary: () -> Unit,
    val onTertiary: () -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Arguments go to PairingEntryContent by position. The String values and the callbacks share types,
   * so a swapped order still compiles but passes the wrong value.
   */
  override operator fun invoke(composer: Composer, `$force`: Int) {
    PairingEntryContent(title,subtitle,hint,showAction,enabled,label,onFirst,onSecond,onThird,onPrimary,onSecondary,onTertiary,`$changed`,`$changed1`,`$changed2`,composer, `$force`)
  }
}
