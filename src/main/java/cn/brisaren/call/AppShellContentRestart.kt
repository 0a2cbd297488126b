/*
 * Packs every argument of AppShellContent, including the update, call-control, tab and relay
 * values, into one object that is itself a function of a Composer and an Int. Calling that object
 * runs AppShellContent again with exactly the captured values, so the caller supplies nothing but
 * those two.
 */
package cn.brisaren.call

import androidx.compose.runtime.Composer

/**
 * All fields are read-only and set once, and the six `$changed` values are passed on untouched, so
 * each run through invoke uses the values captured when the object was built.
 */
class AppShellContentRestart(
    val updateResult: UpdateCheckResult?,
    val showUpdate: Boolean,
    val onUpdateClick: () -> Unit,
    val onDismissUpdate: (String) -> Unit,
    val isOnline: Boolean,
    val isBusy: Boolean,
    val onRefresh: () -> Unit,
    val deviceName: String,
    val accountName: String,
    val isMuted: Boolean,
    val audioMode: CallAudioMode?,
    val isEncrypted: Boolean,
    val isSIP: Boolean,
    val hasAIVoice: Boolean,
    val hasTTS: Boolean,
    val isHDAudio: Boolean,
    val onAudioMode: (CallAudioMode) -> Unit,
    val onSpeaker: (Boolean) -> Unit,
    val onHangup: () -> Unit,
    val onAnswer: () -> Unit,
    val onDecline: () -> Unit,
    val onKeypad: () -> Unit,
    val onTransfer: (String) -> Unit,
    val onMute: () -> Unit,
    val isHeld: Boolean,
    val isRecording: Boolean,
    val isVisible: Boolean,
    val selectedTab: Int?,
    val onSelectTab: (Int) -> Unit,
    val onOpenHistory: () -> Unit,
    val onOpenContacts: (String) -> Unit,
    val onAddCall: () -> Unit,
    val onShare: () -> Unit,
    val onCopy: () -> Unit,
    val onClose: () -> Unit,
    val onError: (String) -> Unit,
    val relayState: RelayConnectionState?,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int,
    val `$changed3`: Int,
    val `$changed4`: Int,
    val `$changed5`: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, `$force`: Int) {
    // Arguments go by position into a list where many share a type, such as the Boolean flags and
    // the () -> Unit callbacks, so a reordering still compiles but sends the wrong value; the
    // composer and `$force` come last.
    AppShellContent(updateResult,showUpdate,onUpdateClick,onDismissUpdate,isOnline,isBusy,onRefresh,deviceName,accountName,isMuted,audioMode,isEncrypted,isSIP,hasAIVoice,hasTTS,isHDAudio,onAudioMode,onSpeaker,onHangup,onAnswer,onDecline,onKeypad,onTransfer,onMute,isHeld,isRecording,isVisible,selectedTab,onSelectTab,onOpenHistory,onOpenContacts,onAddCall,onShare,onCopy,onClose,onError,relayState,`$changed`,`$changed1`,`$changed2`,`$changed3`,`$changed4`,`$changed5`,composer, `$force`)
  }
}
