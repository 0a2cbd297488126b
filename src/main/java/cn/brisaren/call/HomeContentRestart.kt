/*
 * Works as a function of a Composer and an Int, and each call runs HomeContent with the same
 * captured values. Since every field is read-only, a later run never picks up newer arguments.
 */
package cn.brisaren.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Captures every argument of HomeContent, so the body can be called with only a composer and
 * a force flag.
 */
class HomeContentRestart(
    val title: String,
    val subtitle: String,
    val hint: String,
    val caption: String,
    val relayState: RelayConnectionState,
    val phoneStatus: ActivePhoneStatus,
    val devices: List<PublicDevice>,
    val groups: List<GroupInfo>,
    val pendingCall: PendingCall?,
    val onBack: () -> Unit,
    val onRefresh: () -> Unit,
    val onSettings: () -> Unit,
    val onDeviceClick: (String) -> Unit,
    val onAction: () -> Unit,
    val onAnswer: (String) -> Unit,
    val onReject: (String) -> Unit,
    val content: @Composable () -> Unit,
    val footer: String,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The order is positional. Title, subtitle, hint, caption and footer are all Strings, and
   * onDeviceClick, onAnswer and onReject share one type, so a swap compiles but passes the wrong
   * value.
   */
  override operator fun invoke(composer: Composer, `$force`: Int) {
    HomeContent(title,subtitle,hint,caption,relayState,phoneStatus,devices,groups,pendingCall,onBack,onRefresh,onSettings,onDeviceClick,onAction,onAnswer,onReject,content,footer,`$changed`,`$changed1`,`$changed2`,composer, `$force`)
  }
}
