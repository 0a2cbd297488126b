package cn.brisaren.call

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/** Posts the SMS request as SmsNotificationPolicy.background() describes it. */
class AndroidSmsNotificationGateway(private val context: Context) : SmsNotificationGateway {
    override fun post(request: SmsCommand) {
        val spec = SmsNotificationPolicy.background()
        val builder = NotificationCompat.Builder(context, CallRelayService.OPERATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("米饭速拨：电脑请求发短信")
            .setContentText("点击给 ${PhoneSafety.displayNumber(request.phoneNumber)} 编辑短信")
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(when (spec.priority) { SmsNotificationPriority.HIGH -> NotificationCompat.PRIORITY_HIGH })
            .setVisibility(when (spec.visibility) { SmsNotificationVisibility.PUBLIC -> NotificationCompat.VISIBILITY_PUBLIC })
            .setAutoCancel(true)
        if (spec.opensComposerOnTap) {
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    request.commandId.hashCode(),
                    AndroidSmsComposerGateway.composerIntent(request),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        context.getSystemService(NotificationManager::class.java).notify(request.commandId.hashCode(), builder.build())
    }
}
