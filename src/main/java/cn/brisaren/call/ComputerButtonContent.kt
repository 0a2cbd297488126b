/*
 * Renders one discovered computer as its name above a select button, placed inside a column the
 * caller supplies.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ComputerButtonContent(
    private val computer: DiscoveredComputer,
    private val onSelect: (DiscoveredComputer) -> Unit,
) {
    @Composable
    operator fun invoke(
        content: ColumnScope,
    ) {
        Text(
            text = computer.computerName,
            color = Ink,
            style = MaterialTheme.typography.titleMedium
        )
        // The click returns the computer this instance was built with, so the caller decides what
        // choosing it does.
        OutlinedButton(onClick = { onSelect(computer) }) {
            Text("选择")
        }
    }
}
