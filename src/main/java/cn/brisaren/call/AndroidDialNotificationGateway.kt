package cn.brisaren.call

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat

/**
 * Asks for confirmation instead of calling: a high-priority notification on the operation channel
 * whose tap opens the system dialer with the number filled in.
 */
class AndroidDialNotificationGateway(private val context: Context) : DialNotificationGateway {
    override fun postDialNotification(phoneNumber: String) {
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notification = NotificationCompat.Builder(context, CallRelayService.OPERATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("米饭速拨：电脑请求拨号")
            .setContentText("点击拨打 ${PhoneSafety.displayNumber(phoneNumber)}")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    phoneNumber.hashCode(),
                    dial,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        // One notification per number, so a repeated request replaces the earlier one.
        context.getSystemService(NotificationManager::class.java).notify(phoneNumber.hashCode(), notification)
    }
}
