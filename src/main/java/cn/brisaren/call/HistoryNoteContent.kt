/*
 * Renders the detail card for one call-history number: the formatted number, an editable note, a
 * callback button and a save button. The note text lives in caller-owned state, and both callbacks
 * receive the raw group.phoneNumber rather than the displayed form.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.unit.dp

internal class HistoryNoteContent(
    private val group: HistoryGroup,
    private val primaryNote: MutableState<String>,
    private val onNumberNoteChange: (String, String) -> Unit,
    private val onCallback: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        content: ColumnScope,
    ) {
        Text(
            text = PhoneSafety.displayNumber(group.phoneNumber),
            color = Ink,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge
        )
        // Each edit passes through boundPrimaryNoteInput before it is stored, and this value also
        // drives the save button: a stored note "Mom" and a field holding "Mom " match once
        // trimmed, so saving stays off.
        OutlinedTextField(
            value = primaryNote.value,
            onValueChange = {
                primaryNote.value = boundPrimaryNoteInput(it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("备注") },
            singleLine = true
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Callback dials the unformatted number; the save button sits outside this row at full
            // width.
            PrimaryButton(
                label = "回拨",
                onClick = { onCallback(group.phoneNumber) })
        }
        // Saving is only enabled when the trimmed note differs from the stored one.
        OutlinedButton(
            onClick = {
                onNumberNoteChange(
                    group.phoneNumber,
                    primaryNote.value
                )
            }, modifier = Modifier.fillMaxWidth(), enabled = primaryNote.value.trim() != group.primaryNote, content = { Text("保存备注") }
        )
    }
}
