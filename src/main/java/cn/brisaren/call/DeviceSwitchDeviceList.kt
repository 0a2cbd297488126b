/*
 * Fills a column slot of the device switch screen with the visible devices, one DeviceRow each and
 * separated by dividers, or with a placeholder line when the list is empty. Every row receives the
 * same ownDeviceId, relayState and activation callback, so rows differ only by their device.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class DeviceSwitchDeviceList(
    internal val visible: List<PublicDevice>,
    internal val ownDeviceId: String?,
    internal val relayState: RelayConnectionState,
    internal val onActivateDevice: (String) -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
  override operator fun invoke(scope: ColumnScope, composer: Composer, `$changed`: Int) {
    if (`$changed` and 0x11 == 0x10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      // Trace events are opened and closed only while a trace is in progress; the key and the
      // source text identify this block in the trace.
      if (isTraceInProgress()) {
        traceEventStart(-1032979977,`$changed`,-1,"cn.brisaren.call.DeviceSwitchContent.<anonymous>.<anonymous>.<anonymous> (AppScreens.kt:448)"    )
      }
        (@androidx.compose.runtime.Composable {
        // An empty list shows only the placeholder; the loop below then draws nothing.
        if (visible.isEmpty()) {
          Text(text = "暂未收到手机设备状态", color = Muted)
        }
            visible.forEachIndexed {
                  index: Int,device : PublicDevice
              ->
              if (index > 0) {
                HorizontalDivider(color = Border)
              }
                DeviceRow(device = device,ownDeviceId = ownDeviceId,relayState = relayState,onActivate = onActivateDevice)
            }
        } as (Composer, Int) -> Unit)(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
