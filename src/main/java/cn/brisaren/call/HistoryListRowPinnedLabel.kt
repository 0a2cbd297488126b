/*
 * Renders a history row's pin toggle label: "unpin" when the group is pinned, otherwise "pin".
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.HistoryListRowPinnedLabel(group: HistoryGroup) {
    Text(if (group.pinned) "取消置顶" else "置顶", color = Blue)
}
