// Stand-in for androidx.core.app.NotificationCompat (Google Maven only): the called members,
// handing on to the platform Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val CATEGORY_SERVICE = Notification.CATEGORY_SERVICE
    const val CATEGORY_CALL = Notification.CATEGORY_CALL
    const val CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE
    @Suppress("DEPRECATION") const val PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT
    @Suppress("DEPRECATION") const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC

    class Builder(context: Context, channelId: String) {
        /**
         * Builds on the platform Notification.Builder with a channel id, which exists only from
         * API 26, whereas the real NotificationCompat.Builder also supports older API levels.
         */
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        @Suppress("DEPRECATION") fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun build(): Notification = builder.build()
    }
}
