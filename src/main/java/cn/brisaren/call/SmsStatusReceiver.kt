/*
 * Turns SMS sent and delivered broadcasts into per-part results and merges them per command. When
 * a combined status comes out of the merge, it publishes that status and, if notifications are
 * allowed, posts one. Each broadcast carries the command id and the part position as extras.
 */
package cn.brisaren.call

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

class SmsStatusReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_SENT = "cn.brisaren.call.SMS_SENT"
        const val ACTION_DELIVERED = "cn.brisaren.call.SMS_DELIVERED"
        const val EXTRA_COMMAND_ID = "commandId"
        const val EXTRA_PART_INDEX = "partIndex"
        const val EXTRA_PART_COUNT = "partCount"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a command id cannot be matched to a command, so it is dropped.
        val commandId = intent.getStringExtra(EXTRA_COMMAND_ID) ?: return
        val rawStatus = when {
            intent.action == ACTION_SENT -> if (resultCode == android.app.Activity.RESULT_OK) SmsDeliveryStatus.SENT else SmsDeliveryStatus.FAILED
            intent.action == ACTION_DELIVERED -> if (resultCode == android.app.Activity.RESULT_OK) SmsDeliveryStatus.DELIVERED else SmsDeliveryStatus.DELIVERY_FAILED
            else -> return
        }
        // A missing part index becomes -1 and a missing count becomes 1, which treats the message
        // as a single part.
        val part = SmsPartStatus(
            partIndex = intent.getIntExtra(EXTRA_PART_INDEX, -1),
            partCount = intent.getIntExtra(EXTRA_PART_COUNT, 1),
            status = rawStatus,
        )
        // A null result means there is no combined status to report yet, so nothing is published
        // or shown.
        val aggregate = SmsStatusAggregationStore.record(commandId, part) ?: return
        RelayStatus.publishSmsStatus(SmsStatusEvent(commandId, aggregate))
        if (!NotificationCapability.canPost(context, CallRelayService.CHANNEL_ID)) return
        val message = when (aggregate) {
            SmsDeliveryStatus.SENT -> "短信已交给系统发送"
            SmsDeliveryStatus.DELIVERED -> "短信已送达"
            SmsDeliveryStatus.FAILED -> "短信发送失败"
            SmsDeliveryStatus.DELIVERY_FAILED -> "短信送达失败"
        }
        val notification = NotificationCompat.Builder(context, CallRelayService.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("云呼助手：短信状态")
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        // The hash of the command id serves as the notification id, so a later status for the same
        // command replaces the earlier notification.
        context.getSystemService(NotificationManager::class.java).notify(commandId.hashCode(), notification)
    }
}
