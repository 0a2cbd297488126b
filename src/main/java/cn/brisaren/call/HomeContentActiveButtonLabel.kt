/*
 * Renders a small muted activation status text, either "this device activated" or "not activated",
 * for use inside a row.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.HomeContentActiveButtonLabel(isActive: Boolean) {
    Text(
        if (isActive) "本机已激活" else "未激活",
        color = Muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
