/*
 * Supplies the row-content label for a resume-install button, and the text changes while
 * installation is being prepared; invoke requires a non-null composer.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

internal class UpdateInstallButtonLabel(
    private val pendingInstallBusy: Boolean,
) : Function3<RowScope, Composer?, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer?, `$changed`: Int) {
        (@Composable {
        // Only the text changes with pendingInstallBusy, and no colour is passed.
        Text(
            if (pendingInstallBusy) {
                "正在准备安装"
            } else {
                "继续安装"
            },
        )
        } as (Composer, Int) -> Unit)(composer!!, 0)
    }
}
