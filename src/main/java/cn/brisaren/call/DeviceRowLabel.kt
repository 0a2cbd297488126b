/*
 * Draws the action label of one device row, choosing both its words and its color from a single
 * flag.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// --- 设备列表单行 ---
internal class DeviceRowLabel(
    internal val canActivate: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
  override operator fun invoke(scope: RowScope, composer: Composer, `$changed`: Int) {
    if (`$changed` and 0x11 == 0x10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(973156013,`$changed`,-1,"cn.brisaren.call.DeviceRow.<anonymous>.<anonymous> (AppScreens.kt:472)"    )
      }
        (@androidx.compose.runtime.Composable {
        // With canActivate true the label reads 激活 in Blue; otherwise it reads 电脑切换 in Muted, so a
        // word and the other case's color never appear together.
        Text(
          text = (if (canActivate) "激活" else "电脑切换"), color = (if (canActivate) Blue else Muted))
        } as (Composer, Int) -> Unit)(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
