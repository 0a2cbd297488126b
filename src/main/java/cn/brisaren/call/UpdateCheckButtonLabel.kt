/*
 * Supplies the text for an update-check button's row content, switching wording while a check is
 * busy; invoke requires a non-null composer.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

internal class UpdateCheckButtonLabel(
    private val busy: Boolean,
) : Function3<RowScope, Composer?, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer?, `$changed`: Int) {
        (@Composable {
        // The colour stays Blue in both states.
        Text(if (busy) "检查中…" else "检查更新", color = Blue)
        } as (Composer, Int) -> Unit)(composer!!, 0)
    }
}
