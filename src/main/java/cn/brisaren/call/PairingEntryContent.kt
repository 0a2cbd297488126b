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
 * The pairing entry: PairingEntryMode's three ways in, each an input and its action. title,
 * subtitle and hint are the typed access code, permanent pairing id and public pairing code;
 * showAction is false while a pairing runs, enabled gates the access code, label is the error.
 */
internal fun PairingEntryContent(
    title: String,
    subtitle: String,
    hint: String,
    showAction: Boolean,
    enabled: Boolean,
    label: String,
    onFirst: (String) -> Unit,
    onSecond: (String) -> Unit,
    onThird: (String) -> Unit,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onTertiary: () -> Unit,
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
            OutlinedTextField(title, onFirst, Modifier.fillMaxWidth(), label = { Text("四位接入码") }, singleLine = true)
            if (showAction) PrimaryButton("加入", enabled && title.isNotEmpty(), onPrimary) else Text("处理中…", color = Muted)
            if (label.isNotBlank()) Text(label, color = Blue)
            HorizontalDivider(color = Border)
            OutlinedTextField(subtitle, onSecond, Modifier.fillMaxWidth(), label = { Text("永久配对编号") }, singleLine = true)
            OutlinedButton(onSecondary, Modifier.fillMaxWidth(), enabled = showAction && subtitle.isNotBlank()) { Text("用配对编号加入") }
            OutlinedTextField(hint, onThird, Modifier.fillMaxWidth(), label = { Text("临时配对码") }, singleLine = true)
            OutlinedButton(onTertiary, Modifier.fillMaxWidth(), enabled = showAction && hint.isNotBlank()) { Text("用配对码配对") }
        }
    } as (Composer, Int) -> Unit)(restart, 0)
    restart.endRestartGroup()?.updateScope(
        PairingEntryContentRestart(
            title, subtitle, hint, showAction, enabled, label, onFirst, onSecond, onThird, onPrimary, onSecondary,
            onTertiary, `$changed`, `$changed1`, `$changed2`,
        ),
    )
}
