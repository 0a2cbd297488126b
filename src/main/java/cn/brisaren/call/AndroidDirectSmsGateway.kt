package cn.brisaren.call

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

/**
 * Sends through SmsManager, on the subscription in the requested SIM slot when one is given. Each
 * part carries sent and delivered PendingIntents that SmsStatusReceiver aggregates.
 */
class AndroidDirectSmsGateway(private val context: Context) : DirectSmsGateway {
    override fun send(request: SmsCommand, onStatus: (SmsPartStatus) -> Unit) {
        val manager = context.getSystemService(SmsManager::class.java).let { manager ->
            val slot = request.simSlot ?: return@let manager
            val subscriptions = context.getSystemService(SubscriptionManager::class.java)
                .activeSubscriptionInfoList.orEmpty()
                .map { ActiveSimSubscription(it.subscriptionId, it.simSlotIndex) }
            val subscriptionId = resolveSubscriptionIdForSlot(subscriptions, slot)
                ?: throw IllegalStateException("SIM_SLOT_UNAVAILABLE")
            manager.createForSubscriptionId(subscriptionId)
        }
        val parts = manager.divideMessage(request.body)
        val sent = ArrayList(parts.indices.map { statusIntent(SmsStatusReceiver.ACTION_SENT, request, it, parts.size) })
        val delivered = ArrayList(parts.indices.map { statusIntent(SmsStatusReceiver.ACTION_DELIVERED, request, it, parts.size) })
        if (parts.size == 1) {
            manager.sendTextMessage(request.phoneNumber, null, parts[0], sent[0], delivered[0])
        } else {
            manager.sendMultipartTextMessage(request.phoneNumber, null, parts, sent, delivered)
        }
    }

    private fun statusIntent(action: String, request: SmsCommand, index: Int, count: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            "${request.commandId}:$action:$index".hashCode(),
            Intent(action).setClass(context, SmsStatusReceiver::class.java)
                .putExtra(SmsStatusReceiver.EXTRA_COMMAND_ID, request.commandId)
                .putExtra(SmsStatusReceiver.EXTRA_PART_INDEX, index)
                .putExtra(SmsStatusReceiver.EXTRA_PART_COUNT, count),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
