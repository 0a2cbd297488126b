// Stand-in for androidx.core.content.ContextCompat (Google Maven only): the called members,
// handing on to the platform.
package androidx.core.content

import android.content.Context
import android.content.Intent
import java.util.concurrent.Executor

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }

    @JvmStatic
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
