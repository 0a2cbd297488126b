/*
 * Shows the installed version name above the update controls. It passes every constructor value
 * unchanged to UpdateContent, which decides what to show for the check result, the busy flags and
 * a pending install. A non-null composer is required.
 */
package cn.brisaren.call

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

internal class VersionColumnContent(
    private val updateResult: UpdateCheckResult?,
    private val updateBusy: Boolean,
    private val onCheckUpdate: () -> Unit,
    private val onDownloadUpdate: (UpdateArtifact) -> Unit,
    private val pendingInstall: Boolean,
    private val pendingInstallBusy: Boolean,
    private val onRetryInstall: () -> Unit,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer?, `$changed`: Int) {
        (@Composable {
        Text("当前版本", color = Muted)
        Text(BuildConfig.VERSION_NAME, style = MaterialTheme.typography.titleLarge, color = Ink)
        // Arguments are passed by position, so their order must match UpdateContent's parameter
        // order.
        UpdateContent(updateResult, updateBusy, onCheckUpdate, onDownloadUpdate, pendingInstall, pendingInstallBusy, onRetryInstall)
        } as (Composer, Int) -> Unit)(composer!!, 0)
    }
}
