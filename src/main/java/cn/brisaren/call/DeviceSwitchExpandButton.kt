/*
 * Supplies the text of the button that expands or collapses the device list. The label follows the
 * shared expanded state, which this class holds but never changes.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class DeviceSwitchExpandButton(
    internal val expanded: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
  override operator fun invoke(
    scope: RowScope,
    composer: Composer,
    `$changed`: Int,
  ) {
    if (`$changed` and 0x11 == 0x10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1898428054,`$changed`,-1,"cn.brisaren.call.DeviceSwitchContent.<anonymous>.<anonymous>.<anonymous> (AppScreens.kt:454)"    )
      }
        (@androidx.compose.runtime.Composable {
        // When isDeviceSwitchExpanded reports true for the state the label reads 收起设备, otherwise
        // 更多设备; the color stays Blue in both cases.
        Text(
          text = if (isDeviceSwitchExpanded(expanded)) "收起设备" else "更多设备", color = Blue)
        } as (Composer, Int) -> Unit)(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
