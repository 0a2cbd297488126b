package cn.brisaren.call

import androidx.compose.runtime.Composer

class PairingEntryContentRestart(
    val accessCode: String,
    val pairingId: String,
    val publicCode: String,
    val idle: Boolean,
    val canSubmitAccessCode: Boolean,
    val error: String,
    val onAccessCodeChange: (String) -> Unit,
    val onPairingIdChange: (String) -> Unit,
    val onPublicCodeChange: (String) -> Unit,
    val onJoinWithAccessCode: () -> Unit,
    val onJoinWithPairingId: () -> Unit,
    val onPairWithPublicCode: () -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Arguments go to PairingEntryContent by position. The String values and the callbacks share types,
   * so a swapped order still compiles but passes the wrong value.
   */
  override operator fun invoke(composer: Composer, `$force`: Int) {
    PairingEntryContent(accessCode,pairingId,publicCode,idle,canSubmitAccessCode,error,onAccessCodeChange,onPairingIdChange,onPublicCodeChange,onJoinWithAccessCode,onJoinWithPairingId,onPairWithPublicCode,`$changed`,`$changed1`,`$changed2`,composer, `$force`)
  }
}
