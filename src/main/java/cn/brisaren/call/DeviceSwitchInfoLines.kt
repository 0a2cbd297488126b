/*
 * Fills a column slot with two info lines, first the device group and then the current computer,
 * split by one divider. The computer name is shown as given, with no fallback for blank text.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class DeviceSwitchInfoLines(
    internal val groupName: String?,
    internal val computerName: String,
) : Function3<ColumnScope, Composer, Int, Unit> {
  override operator fun invoke(scope: ColumnScope, composer: Composer, `$changed`: Int) {
    if (`$changed` and 0x11 == 0x10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1388176000,`$changed`,-1,"cn.brisaren.call.DeviceSwitchContent.<anonymous>.<anonymous>.<anonymous> (AppScreens.kt:442)"    )
      }
        // A missing or blank group name falls back to the generic label
        (@androidx.compose.runtime.Composable {
        // For example, a null group and a group of only spaces both show 设备组, while a named group
        // shows its own name.
        InfoLine(iconRes = R.drawable.home_icon_group, title = "设备组", value = groupName?.takeUnless { it.isBlank() } ?: "设备组")
        // The only divider sits between the two lines, so none is drawn above the first or below
        // the last.
        HorizontalDivider(color = Border)
        InfoLine(iconRes = R.drawable.home_icon_computer, title = "当前电脑", value = computerName)
        } as (Composer, Int) -> Unit)(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
