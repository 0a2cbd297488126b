/*
 * Decides whether the app can post a notification right now, optionally on one channel. canPost
 * reads the runtime permission (needed only on Android 13 and later), the app-wide enabled flag
 * and the channel's importance from NotificationManager. It then passes these to
 * isDeliveryAvailable, a pure function that can be tested without a Context.
 */
package cn.brisaren.call

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object NotificationCapability {
    /** Check permission, app setting, and channel importance together. */
    fun canPost(context: Context, channelId: String? = null): Boolean {
        val permissionGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        val channelImportance =
            channelId?.let { manager.getNotificationChannel(it)?.importance }
        return isDeliveryAvailable(
            permissionGranted = permissionGranted,
            appNotificationsEnabled = manager.areNotificationsEnabled(),
            channelImportance = channelImportance,
        )
    }

    internal fun isDeliveryAvailable(
        permissionGranted: Boolean,
        appNotificationsEnabled: Boolean,
        channelImportance: Int?,
    ): Boolean =
        permissionGranted &&
            appNotificationsEnabled &&
            channelImportance != NotificationManager.IMPORTANCE_NONE
}
