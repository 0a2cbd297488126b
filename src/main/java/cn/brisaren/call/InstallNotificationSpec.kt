/*
 * Groups a notification channel and download id with its pending-intent spec.
 */
package cn.brisaren.call

data class InstallNotificationSpec(val channelId: String, val downloadId: Long, val pendingIntent: InstallPendingIntentSpec)
