// Part of the host that plays the Android system for the app (a stand-in for a device): the two
// system services whose Robolectric shadows fall short of a phone. DownloadManager numbers
// downloads from 1 as the system's download database does (Robolectric's shadow starts at 0, an id
// the app rightly refuses) and keeps each one's status for query(); the SMS radio keeps every text
// the app hands to any SmsManager, so the host can send its sent/delivered PendingIntents, and
// answers which SIM a manager sends on (Robolectric has no ISms service to ask).
package cn.brisaren.host

import android.app.DownloadManager
import android.app.PendingIntent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.util.ReflectionHelpers

@Implements(DownloadManager::class)
class HostDownloadManager {
    class Download(val id: Long, val url: Uri, val destination: Uri?, val title: CharSequence?) {
        @Volatile var status = DownloadManager.STATUS_PENDING
        @Volatile var reason = 0
        @Volatile var bytes = 0L
        /** The file the host wrote, under the destination's name or the next free one. */
        @Volatile var localUri: Uri? = null
    }

    @Implementation
    fun enqueue(request: DownloadManager.Request): Long = synchronized(downloads) {
        val id = downloads.size + 1L
        downloads[id] = Download(
            id,
            ReflectionHelpers.getField(request, "mUri"),
            ReflectionHelpers.getField(request, "mDestinationUri"),
            ReflectionHelpers.getField(request, "mTitle"),
        )
        enqueued += id
        id
    }

    @Implementation
    fun remove(vararg ids: Long): Int = ids.count { downloads.remove(it) != null }

    @Implementation
    fun query(query: DownloadManager.Query): Cursor {
        val ids = ReflectionHelpers.getField<LongArray?>(query, "mIds")
        val cursor = MatrixCursor(COLUMNS)
        (ids?.toList()?.mapNotNull { downloads[it] } ?: downloads.values.sortedBy { it.id }).forEach { d ->
            val done = d.status == DownloadManager.STATUS_SUCCESSFUL
            cursor.addRow(arrayOf<Any?>(d.id, d.status, d.reason, d.url.toString(), d.localUri?.takeIf { done }?.toString(), d.title?.toString(), if (done) d.bytes else -1L, d.bytes))
        }
        return cursor
    }

    companion object {
        private val COLUMNS = arrayOf(
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
        )
        val downloads = ConcurrentHashMap<Long, Download>()
        /** Ids the app enqueued that the host has not started fetching yet. */
        val enqueued = ConcurrentLinkedQueue<Long>()
    }
}

@Implements(SmsManager::class)
class HostSmsManager : ShadowSmsManager() {
    class Sms(val to: String?, val parts: List<String?>, val sent: List<PendingIntent?>, val delivered: List<PendingIntent?>, val subscriptionId: Int)

    @RealObject lateinit var realManager: SmsManager

    /** The SIM this manager sends on; the default one is the phone's SMS SIM (there is no ISms service here). */
    @Implementation
    fun getSubscriptionId(): Int = ReflectionHelpers.getField<Int>(realManager, "mSubId")
        .takeUnless { it == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID } ?: SmsManager.getDefaultSmsSubscriptionId()

    private fun radio(to: String?, parts: List<String?>, sent: List<PendingIntent?>?, delivered: List<PendingIntent?>?) {
        val subscriptionId = runCatching { realManager.subscriptionId }.getOrDefault(-1)
        outbox += Sms(to, parts, sent.orEmpty(), delivered.orEmpty(), subscriptionId)
    }

    @Implementation
    override fun sendTextMessage(to: String?, sc: String?, text: String?, sent: PendingIntent?, delivered: PendingIntent?) {
        super.sendTextMessage(to, sc, text, sent, delivered)
        radio(to, listOf(text), listOf(sent), listOf(delivered))
    }

    @Implementation
    override fun sendTextMessage(to: String?, sc: String?, text: String?, sent: PendingIntent?, delivered: PendingIntent?, messageId: Long) {
        super.sendTextMessage(to, sc, text, sent, delivered, messageId)
        radio(to, listOf(text), listOf(sent), listOf(delivered))
    }

    @Implementation
    override fun sendMultipartTextMessage(to: String?, sc: String?, parts: ArrayList<String>?, sent: ArrayList<PendingIntent>?, delivered: ArrayList<PendingIntent>?) {
        super.sendMultipartTextMessage(to, sc, parts, sent, delivered)
        radio(to, parts.orEmpty(), sent, delivered)
    }

    @Implementation
    override fun sendMultipartTextMessage(to: String?, sc: String?, parts: MutableList<String>?, sent: MutableList<PendingIntent>?, delivered: MutableList<PendingIntent>?, messageId: Long) {
        super.sendMultipartTextMessage(to, sc, parts, sent, delivered, messageId)
        radio(to, parts.orEmpty(), sent, delivered)
    }

    companion object {
        /** Texts handed to the radio that the host has not sent yet. */
        val outbox = ConcurrentLinkedQueue<Sms>()
    }
}
