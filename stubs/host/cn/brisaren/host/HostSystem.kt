// Part of the host that plays the Android system for the app (a stand-in for a device): what the
// system does for the app and no more. It starts and stops the services the app asks for, shows
// the runtime permission dialog and remembers the answers, fetches what the app hands to
// DownloadManager, sends the SMS status PendingIntents, and reports, one line each, what a phone
// would show: notifications, activities started, calls placed, texts sent, the relay state.
package cn.brisaren.host

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import cn.brisaren.call.RelayStatus
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

class HostSystem(private val app: Application, private val say: (String) -> Unit) {
    lateinit var screen: ActivityController<out Activity>
    private val services = linkedMapOf<String, ServiceController<Service>>()
    private var startId = 0
    private var dialog: PermissionDialog? = null
    private val denials = mutableMapOf<String, Int>()
    private val fetched = ConcurrentLinkedQueue<Long>()
    private var shown = mapOf<String, String>()
    private var calls = 0
    private var relayState: Any? = null
    private var audioRoute = "default"
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    private class PermissionDialog(val request: Intent, val permissions: Array<String>, val results: IntArray, val asking: ArrayDeque<Int>, var paused: Boolean = false)

    /** The phone: two SIM cards (slots 0 and 1, SMS on the first), as direct SMS with a SIM slot expects. */
    fun boot() {
        ShadowSmsManager.setDefaultSmsSubscriptionId(1)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("SIM 1").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setDisplayName("SIM 2").buildSubscriptionInfo(),
        )
    }

    /** One turn of the system: called on the main thread after the main Looper has run. */
    fun play() {
        playServices()
        playActivities()
        playDownloads()
        playSms()
        report()
    }

    // Services: stops before starts (Robolectric keeps the two lists apart, and the app only ever
    // stops then starts within one turn: restart after pairing, refresh of capabilities).
    private fun playServices() {
        val system = shadowOf(app)
        generateSequence { system.nextStoppedService }.forEach { stopService(it.component?.className, "stopService") }
        generateSequence { system.nextStartedService }.forEach(::startService)
        services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.toList().forEach { stopService(it, "stopSelf") }
    }

    @Suppress("UNCHECKED_CAST")
    private fun startService(intent: Intent) {
        val name = intent.component?.className ?: return say("service: no component in $intent, not started")
        say("service: start ${name.substringAfterLast('.')} action=${intent.action}")
        val controller = services.getOrPut(name) {
            Robolectric.buildService(app.classLoader.loadClass(name) as Class<Service>, intent).create().also { created ->
                // The phone's built-in earpiece and speaker, for the in-call audio route.
                shadowOf(created.get().getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(
                    listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                        .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
                )
            }
        }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    private fun stopService(name: String?, why: String) {
        val controller = services.remove(name ?: return) ?: return
        val service = shadowOf(controller.get())
        controller.destroy()
        // A destroyed foreground service takes its notification with it.
        if (service.isLastForegroundNotificationAttached) notifications.cancel(service.lastForegroundNotificationId)
        say("service: stop ${name.substringAfterLast('.')} ($why)")
    }

    // Runtime permissions: Activity.requestPermissions starts the system's dialog activity; it asks
    // for one permission at a time (grant / deny) and returns the answers as that activity's result.
    // A permission already granted, or denied twice (the system stops asking), is not asked again.
    private fun openDialog(request: Intent) {
        val permissions = request.getStringArrayExtra(EXTRA_NAMES)?.toList().orEmpty().toTypedArray()
        val results = IntArray(permissions.size) { PackageManager.PERMISSION_DENIED }
        val asking = ArrayDeque<Int>()
        permissions.forEachIndexed { i, permission ->
            when {
                app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED -> results[i] = PackageManager.PERMISSION_GRANTED
                (denials[permission] ?: 0) >= 2 -> say("permission: ${permission.short()} denied for good, not asked")
                else -> asking += i
            }
        }
        dialog = PermissionDialog(request, permissions, results, asking)
        if (asking.isEmpty()) return closeDialog()
        // The dialog is an activity of the system's: the app's activity pauses behind it.
        screen.pause()
        dialog!!.paused = true
        ask()
    }

    /** The system's dialog covers the app: a person can only answer it. */
    val dialogShowing: String? get() = dialog?.let { it.permissions[it.asking.first()].short() }

    private fun ask() = dialog!!.let { say("permission: the system asks for ${it.permissions[it.asking.first()].short()} (grant / deny)") }

    fun answer(grant: Boolean): String {
        val open = dialog ?: return "error ${if (grant) "grant" else "deny"}: no permission dialog is showing"
        val i = open.asking.removeFirst()
        val permission = open.permissions[i]
        val packages = shadowOf(app.packageManager)
        if (grant) {
            shadowOf(app).grantPermissions(permission)
            open.results[i] = PackageManager.PERMISSION_GRANTED
            packages.setShouldShowRequestPermissionRationale(permission, false)
        } else {
            shadowOf(app).denyPermissions(permission)
            val count = denials.merge(permission, 1, Int::plus)!!
            packages.setShouldShowRequestPermissionRationale(permission, count < 2)
        }
        if (open.asking.isEmpty()) closeDialog() else ask()
        return "ok ${if (grant) "granted" else "denied"} ${permission.short()}"
    }

    private fun closeDialog() {
        val open = dialog!!
        dialog = null
        say("permission: result " + open.permissions.indices.joinToString { "${open.permissions[it].short()}=${if (open.results[it] == 0) "granted" else "denied"}" })
        val answers = Intent().putExtra(EXTRA_NAMES, open.permissions).putExtra(EXTRA_RESULTS, open.results)
        shadowOf(screen.get()).receiveResult(open.request, Activity.RESULT_OK, answers)
        if (open.paused) screen.resume()
    }

    // DownloadManager: fetch (over this JVM's trust store and hosts file) into the request's
    // destination, mark it done, serve the file at the download's content Uri, send DOWNLOAD_COMPLETE.
    private fun playDownloads() {
        generateSequence { HostDownloadManager.enqueued.poll() }.forEach { id ->
            val download = HostDownloadManager.downloads[id] ?: return@forEach
            val file = claimFile(download.destination?.path?.let(::File) ?: File(app.cacheDir, "download-$id"))
            download.localUri = Uri.fromFile(file)
            say("download: #$id ${download.url} -> $file")
            download.status = DownloadManager.STATUS_RUNNING
            thread(isDaemon = true, name = "host-download-$id") {
                runCatching {
                    OkHttpClient().newCall(Request.Builder().url(download.url.toString()).build()).execute().use { response ->
                        if (!response.isSuccessful) error("HTTP ${response.code}")
                        file.outputStream().use { response.body!!.byteStream().copyTo(it) }
                    }
                }.onSuccess {
                    download.bytes = file.length()
                    download.status = DownloadManager.STATUS_SUCCESSFUL
                }.onFailure {
                    download.reason = DownloadManager.ERROR_UNKNOWN
                    download.status = DownloadManager.STATUS_FAILED
                    say("download: #$id failed: $it")
                }
                fetched += id
            }
        }
        generateSequence { fetched.poll() }.forEach { id ->
            val download = HostDownloadManager.downloads[id] ?: return@forEach
            val manager = app.getSystemService(DownloadManager::class.java)
            manager.getUriForDownloadedFile(id)?.let { uri ->
                shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(download.localUri!!.path!!) }
                say("download: #$id done, ${download.bytes} bytes at $uri")
            }
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
    }

    /** As the download provider does, a file that exists already is not overwritten: name-1.ext, name-2.ext, ... */
    private fun claimFile(wanted: File): File {
        wanted.absoluteFile.parentFile.mkdirs()
        val suffix = wanted.name.removePrefix(wanted.nameWithoutExtension)
        return generateSequence(0) { it + 1 }
            .map { n -> if (n == 0) wanted else File(wanted.parentFile, "${wanted.nameWithoutExtension}-$n$suffix") }
            .first { it.createNewFile() }
    }

    // The radio: every text goes out, then each part reports sent and delivered (RESULT_OK).
    private fun playSms() {
        generateSequence { HostSmsManager.outbox.poll() }.forEach { sms ->
            val slot = app.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList.orEmpty()
                .firstOrNull { it.subscriptionId == sms.subscriptionId }?.simSlotIndex
            say("sms: to ${sms.to} via ${slot?.let { "SIM slot $it" } ?: "default SIM"}, ${sms.parts.size} part(s): ${sms.parts.joinToString("")}")
            sms.sent.forEach { it?.send(Activity.RESULT_OK) }
            sms.delivered.forEach { it?.send(Activity.RESULT_OK) }
        }
    }

    // Activities the app starts belong to other apps, but for the system's own permission dialog.
    private fun playActivities() = generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
        if (intent.action == ACTION_REQUEST_PERMISSIONS) return@forEach openDialog(intent)
        say("activity: action=${intent.action} data=${intent.dataString}" + (intent.type?.let { " type=$it" } ?: "") + (intent.component?.let { " component=${it.className}" } ?: ""))
    }

    private fun report() {
        val posted = shadowOf(notifications).activeNotifications.associate { posted ->
            val extras = posted.notification.extras
            "${posted.tag}:${posted.id}" to "${extras.getCharSequence(Notification.EXTRA_TITLE)} — ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        posted.forEach { (key, text) -> if (shown[key] != text) say("notification: $text") }
        shown = posted
        val placed = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls
        placed.drop(calls).forEach { say("call: ${it.address}") }
        calls = placed.size
        val route = services.values.firstNotNullOfOrNull { it.get().getSystemService(AudioManager::class.java).communicationDevice }
            ?.let { if (it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) "speaker" else "earpiece" } ?: "default"
        if (route != audioRoute) say("audio: call audio on $route")
        audioRoute = route
        val state = RelayStatus.state.value
        if (state != relayState) say("relay: $state")
        relayState = state
    }

    private fun String.short() = removePrefix("android.permission.")

    private companion object {
        const val ACTION_REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val EXTRA_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
