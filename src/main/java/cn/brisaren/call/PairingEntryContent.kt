package cn.brisaren.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The pairing entry: PairingEntryMode's three ways in, each an input and its action. idle is false
 * while a pairing runs.
 */
internal fun PairingEntryContent(
    accessCode: String,
    pairingId: String,
    publicCode: String,
    idle: Boolean,
    canSubmitAccessCode: Boolean,
    error: String,
    onAccessCodeChange: (String) -> Unit,
    onPairingIdChange: (String) -> Unit,
    onPublicCodeChange: (String) -> Unit,
    onJoinWithAccessCode: () -> Unit,
    onJoinWithPairingId: () -> Unit,
    onPairWithPublicCode: () -> Unit,
    `$changed`: Int,
    `$changed1`: Int,
    `$changed2`: Int,
    composer: Composer,
    `$force`: Int,
) {
    val restart = composer.startRestartGroup(-2063914406)
    (@Composable {
        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("加入设备组", color = Ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text("输入电脑上显示的十分钟四位接入码", color = Muted)
            OutlinedTextField(accessCode, onAccessCodeChange, Modifier.fillMaxWidth(), label = { Text("四位接入码") }, singleLine = true)
            if (idle) PrimaryButton("加入", canSubmitAccessCode && accessCode.isNotEmpty(), onJoinWithAccessCode) else Text("处理中…", color = Muted)
            if (error.isNotBlank()) Text(error, color = Blue)
            HorizontalDivider(color = Border)
            OutlinedTextField(pairingId, onPairingIdChange, Modifier.fillMaxWidth(), label = { Text("永久配对编号") }, singleLine = true)
            OutlinedButton(onJoinWithPairingId, Modifier.fillMaxWidth(), enabled = idle && pairingId.isNotBlank()) { Text("用配对编号加入") }
            OutlinedTextField(publicCode, onPublicCodeChange, Modifier.fillMaxWidth(), label = { Text("临时配对码") }, singleLine = true)
            OutlinedButton(onPairWithPublicCode, Modifier.fillMaxWidth(), enabled = idle && publicCode.isNotBlank()) { Text("用配对码配对") }
        }
    } as (Composer, Int) -> Unit)(restart, 0)
    restart.endRestartGroup()?.updateScope(
        PairingEntryContentRestart(
            accessCode, pairingId, publicCode, idle, canSubmitAccessCode, error, onAccessCodeChange, onPairingIdChange,
            onPublicCodeChange, onJoinWithAccessCode, onJoinWithPairingId, onPairWithPublicCode,
            `$changed`, `$changed1`, `$changed2`,
        ),
    )
}
