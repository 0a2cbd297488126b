/*
 * Reacts to DownloadManager completion broadcasts for the pending APK update. onReceive moves the
 * work onto a single-thread executor through goAsync. The handler loads the stored pending
 * download and checks through a DownloadManager query that it completed successfully. It then
 * loads the verified APK and either starts the installer, posts an install notification, or leaves
 * the download pending. The pending record is cleared only after a launch or a posted notification
 * succeeds, so a later broadcast can try again.
 */
package cn.brisaren.call

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class ApkDownloadCompletionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast pending after onReceive returns, and result.finish is handed
        // to CompletionWorker as the completion callback.
        val result = goAsync()
        CompletionWorker.submit(completionExecutor, work = {
            handleCompletion(context.applicationContext, intent)
        }) { result.finish() }
    }

    private fun handleCompletion(context: Context, intent: Intent) {
        val pending = PendingApkDownloadStore(context).load() ?: return
        // The id is -1 when the extra is missing. Both ids go to UpdateApi.isSuccessfulCompletion
        // together with the queried status.
        val broadcastId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (!isSuccessfulDownload(context, pending.downloadId, broadcastId)) return
        val verifiedPending = UpdateApi().loadVerifiedPendingApk(context) ?: return
        val handled = when (
            UpdateApi.installRoute(
                foregroundEligible = AppForegroundState.isEligible(),
                notificationsAvailable = NotificationCapability.canPost(context, UpdateApi.APK_INSTALL_CHANNEL_ID),
            )
        ) {
            // If startActivity throws, the notification path is tried, and handled then reflects
            // whether that notification was posted.
            InstallRoute.FOREGROUND -> runCatching {
                context.startActivity(UpdateApi.installIntent(verifiedPending.uri))
            }.fold(
                onSuccess = { true },
                onFailure = { postInstallNotification(context, verifiedPending.downloadId, verifiedPending.uri) },
            )
            InstallRoute.NOTIFICATION -> postInstallNotification(
                context,
                verifiedPending.downloadId,
                verifiedPending.uri,
            )
            // Nothing is cleared here, so the stored download remains for another attempt.
            InstallRoute.RETRY_PENDING -> false
        }
        // An unhandled outcome keeps the pending record, which lets a later broadcast retry.
        if (handled) PendingApkDownloadStore(context).clearIfMatches(verifiedPending.downloadId)
    }

    private fun isSuccessfulDownload(context: Context, expectedId: Long, broadcastId: Long): Boolean {
        val manager = context.getSystemService(DownloadManager::class.java)
        return runCatching {
            // The use block closes the cursor. An empty cursor returns false from
            // isSuccessfulDownload through the inline lambda. A missing column or a query
            // exception also gives false through getOrDefault.
            manager.query(DownloadManager.Query().setFilterById(expectedId)).use { cursor ->
                if (!cursor.moveToFirst()) return false
                val status = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                )
                UpdateApi.isSuccessfulCompletion(
                    expectedDownloadId = expectedId,
                    broadcastDownloadId = broadcastId,
                    status = status,
                )
            }
        }.getOrDefault(false)
    }

    private fun postInstallNotification(context: Context, downloadId: Long, uri: Uri): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created before the capability check so that the check can see it.
        manager.createNotificationChannel(
            NotificationChannel(
                UpdateApi.APK_INSTALL_CHANNEL_ID,
                "应用更新",
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        )
        if (!NotificationCapability.canPost(context, UpdateApi.APK_INSTALL_CHANNEL_ID)) return false
        // UpdateApi derives the request code and flags from the APK uri and the download id.
        val spec = UpdateApi.installPendingIntentSpec(uri.toString(), downloadId)
        val installIntent = PendingIntent.getActivity(
            context,
            spec.requestCode,
            UpdateApi.installIntent(uri),
            spec.flags,
        )
        val notification = NotificationCompat.Builder(context, UpdateApi.APK_INSTALL_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("手机安装包已下载")
            .setContentText("点击通知确认安装")
            .setContentIntent(installIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // A failed notify reports false, so the caller keeps the pending record.
        return runCatching {
            manager.notify(UpdateApi.APK_INSTALL_NOTIFICATION_ID, notification)
        }.isSuccess
    }

    private companion object {
        /**
         * There are no core threads, at most one worker thread and a queue of capacity one. So one
         * task can run and one can wait. With AbortPolicy, a third concurrent submission makes
         * execute throw RejectedExecutionException. The idle thread exits after 30 seconds, and as
         * a daemon it does not hold the process open.
         */
        val completionExecutor: Executor = ThreadPoolExecutor(
            0,
            1,
            30L,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(1),
            ThreadFactory { runnable -> Thread(runnable, "brisaren-update-completion").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy(),
        )
    }
}
