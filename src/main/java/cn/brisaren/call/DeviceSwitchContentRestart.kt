/*
 * Holds every argument of DeviceSwitchContent, including two composable slots and three `$changed`
 * values, so the screen can be run again as a function of a Composer and an Int.
 */
package cn.brisaren.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class DeviceSwitchContentRestart(
    val title: String,
    val subtitle: String,
    val relayState: RelayConnectionState,
    val phoneStatus: ActivePhoneStatus,
    val pendingCall: PendingCall?,
    val devices: List<PublicDevice>,
    val onBack: () -> Unit,
    val onRefresh: () -> Unit,
    val content: @Composable () -> Unit,
    val extra: @Composable () -> Unit,
    val onSelect: (String) -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, `$force`: Int) {
    // Forwards by position; content and extra share a type, as do onBack and onRefresh, so
    // swapping them still compiles.
    DeviceSwitchContent(title,subtitle,relayState,phoneStatus,pendingCall,devices,onBack,onRefresh,content,extra,onSelect,`$changed`,`$changed1`,`$changed2`,composer, `$force`)
  }
}
