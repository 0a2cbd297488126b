/*
 * Supplies the content of a row slot in the brand header: one HomeIcon drawn from a resource id
 * and description and tinted Ink. The RowScope receiver is accepted but not used.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class BrandHeaderActionContent(
    internal val actionIcon: Int,
    internal val actionDescription: String,
) : Function3<RowScope, Composer, Int, Unit> {
  override operator fun invoke(
    scope: RowScope,
    composer: Composer,
    `$changed`: Int,
  ) {
    // Skips only when the masked bits equal 0x10 and the composer is skipping; for example 0x10
    // can skip, while 0x11 or 0x00 always draws the icon.
    if (`$changed` and 0x11 == 0x10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
        2136499053,`$changed`,-1,"cn.brisaren.call.BrandHeader.<anonymous>.<anonymous> (AppScreens.kt:126)"    )
      }
        (@androidx.compose.runtime.Composable {
        HomeIcon(
          resId = actionIcon,
          contentDescription = actionDescription, tint = Ink)
        } as (Composer, Int) -> Unit)(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
