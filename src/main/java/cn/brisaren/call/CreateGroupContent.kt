/*
 * Renders the form for starting a new device group: a heading, a notice that only this device
 * leaves its group, a name field and a create button. The name lives in caller-owned MutableState,
 * so the text is kept outside this class and read back on submit.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

internal class CreateGroupContent(
    private val newGroupName: MutableState<String>,
    private val busy: Boolean,
    private val onCreateNew: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        content: ColumnScope,
    ) {
        Text(
            text = "创建新设备组",
            color = Ink,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            text = "这会让本机离开当前组并进入新组，旧组设备不会被移动。",
            color = Muted
        )
        OutlinedTextField(
            value = newGroupName.value,
            onValueChange = {
                // Group names are capped at 100 characters.
                newGroupName.value = it.take(100)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("新组名称") },
            singleLine = true
        )
        // Whitespace is trimmed before the name is handed on, so a blank entry arrives as an empty
        // string; while busy the button is disabled and no create is sent.
        OutlinedButton(
            onClick = { onCreateNew(newGroupName.value.trim()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            content = { Text("创建新组") }
        )
    }
}
