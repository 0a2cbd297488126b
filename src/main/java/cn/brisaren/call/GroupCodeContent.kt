/*
 * Renders the panel for adding a device to the current group: once a code exists it shows the code
 * and its expiry, and one button asks the caller to generate a code.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class GroupCodeContent(
    private val code: GroupAccessCode?,
    private val busy: Boolean,
    private val onGenerate: () -> Unit,
) {
    @Composable
    operator fun invoke(
        content: ColumnScope,
    ) {
        Text(
            text = "给当前组添加设备",
            color = Ink,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Text(text = "生成十分钟四位接入码，电脑或手机输入后加入当前组。", color = Muted)
        if (code != null) {
            Text(
                text = code.code,
                color = Blue,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.displayMedium
            )
            Text(text = "有效至 " + formatHistoryTime(code.expiresAt), color = Muted)
        }
        // Busy wins: while busy the label reads as processing whatever the code is; otherwise it
        // offers to generate a first code or a new one.
        PrimaryButton(
            label = if (!busy) if (code == null) "生成接入码" else "生成新码" else "处理中…",
            onClick = onGenerate,
            enabled = !busy
        )
    }
}
