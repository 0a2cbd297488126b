/*
 * Captures every argument of SettingsContent, covering version and update state, install retry,
 * and account and device callbacks, so the screen can be run again from just a Composer and an
 * Int.
 */
package cn.brisaren.call

import androidx.compose.runtime.Composer

/**
 * All fields are read-only and set once, so each run through invoke uses the values captured at
 * construction.
 */
class SettingsContentRestart(
    val title: String,
    val subtitle: String,
    val version: String,
    val relayState: RelayConnectionState,
    val updateResult: UpdateCheckResult?,
    val pendingInstall: Boolean,
    val onCheckUpdate: () -> Unit,
    val onDownloadUpdate: (String) -> Unit,
    val isChecking: Boolean,
    val pendingInstallBusy: Boolean,
    val onOpenSettings: () -> Unit,
    val onSelectDevice: (String) -> Unit,
    val onLogin: () -> Unit,
    val onLogout: () -> Unit,
    val onRetryInstall: () -> Unit,
    val onHelp: () -> Unit,
    val onToggle: (String) -> Unit,
    val note: String?,
    val onClose: () -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, `$force`: Int) {
    // The list is positional. onOpenSettings, onLogin, onLogout, onRetryInstall, onHelp and
    // onClose all share one type, so a swap compiles but wires the wrong action.
    SettingsContent(title,subtitle,version,relayState,updateResult,pendingInstall,onCheckUpdate,onDownloadUpdate,isChecking,pendingInstallBusy,onOpenSettings,onSelectDevice,onLogin,onLogout,onRetryInstall,onHelp,onToggle,note,onClose,`$changed`,`$changed1`,`$changed2`,composer, `$force`)
  }
}
