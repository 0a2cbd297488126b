package cn.brisaren.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import cn.brisaren.host.HostDownloadManager
import cn.brisaren.host.HostPhone
import cn.brisaren.host.HostSmsManager
import cn.brisaren.relay.PhoneFrame
import cn.brisaren.relay.RelayOptions
import cn.brisaren.relay.RelayStandIn
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Tests of the start's phone paired with the relay stand-in's computer, as the README start runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [HostDownloadManager::class, HostSmsManager::class])
abstract class RelayPhoneTest {
    protected val relay = RelayStandIn(RelayOptions(plainPort = 0), sink = {}).start()
    protected val app = RuntimeEnvironment.getApplication()
    /** What the host reported: notifications, activities, calls, texts, services, permissions. */
    protected val said = ConcurrentLinkedQueue<String>()
    protected lateinit var phone: HostPhone

    init {
        System.setProperty("javax.net.ssl.trustStore", relay.trustStoreFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", RelayStandIn.TRUST_STORE_PASSWORD)
        ProcessDialAckOutbox.clearForTests()
    }

    /** The relay state is the process's: the next test starts from a stopped relay. */
    @After
    fun closeRelay() {
        if (::phone.isInitialized) {
            app.stopService(Intent(app, CallRelayService::class.java))
            runCatching { phone.runFor(100) }
            // The activity goes, and its composition with it, so no screen outlives its test.
            phone.system.screen.pause().stop().destroy()
        }
        relay.close()
        RelayStatus.publish(RelayConnectionState.STOPPED)
        RelayStatus.clearDevices()
        RelayStatus.clearGroup()
        RelayStatus.clearActiveAssignment()
    }

    protected fun accessCode(): String = Regex("access code (\\d{4})").find(relay.run("code"))!!.groupValues[1]

    /** The phone paired by an access code from the computer, every permission it asks for granted, online. */
    protected fun openPairedPhone(say: (String) -> Unit = {}): HostPhone {
        val phone = HostPhone(say).open().also { this.phone = it }
        phone.runUntil { phone.system.dialogShowing != null }
        while (phone.system.dialogShowing != null) phone.system.answer(grant = true)
        phone.type("四位接入码", accessCode())
        phone.tap("加入")
        check(phone.runUntil(15_000) { RelayStatus.state.value == RelayConnectionState.ONLINE && RelayStatus.devices.value.isNotEmpty() })
        return phone
    }

    /** The next frame of this type (holding that text) that the phone sends, while the phone runs. */
    protected fun HostPhone.awaitFrame(type: String, holding: String = ""): PhoneFrame? {
        var frame: PhoneFrame? = null
        runUntil(15_000) {
            generateSequence { relay.pollFrame(0) }.firstOrNull { it.type == type && holding in it.text }?.also { frame = it } != null
        }
        return frame
    }

    protected fun HostPhone.shows(text: String) = runUntil { text in texts() }

    internal val store = AndroidTokenStore(app)

    /** Joins the computer's group with an access code as the pairing screen does; [permissions] are granted beforehand. */
    protected fun pair(vararg permissions: String) {
        val code = Regex("access code (\\d{4})").find(relay.run("code"))!!.groupValues[1]
        runBlocking { joinWithAccessCode(store, store.loadStartupSnapshot(), mutableStateOf(code)) }.getOrThrow()
        shadowOf(app).grantPermissions(*permissions)
    }

    protected fun open(): HostPhone = HostPhone { said += it }.open().also { phone = it }

    /** Paired with notifications allowed, opened, and online. */
    protected fun online(vararg permissions: String): HostPhone {
        pair(Manifest.permission.POST_NOTIFICATIONS, *permissions)
        open()
        awaitOnline()
        return phone
    }

    protected fun awaitOnline() = assertTrue(phone.runUntil(15_000) { RelayStatus.state.value == RelayConnectionState.ONLINE })

    /** Sends [command] as the computer and returns the phone's next frame of [type]. */
    protected fun answer(command: String, type: String): PhoneFrame {
        relay.run(command)
        var frame: PhoneFrame? = null
        phone.runUntil { relay.awaitFrame(type, 20).also { frame = it } != null }
        return frame.also { assertNotNull("no $type after $command", it) }!!
    }

    protected fun saidLine(text: String, ms: Long = 10_000) =
        assertTrue("no \"$text\" in $said", phone.runUntil(ms) { said.any { text in it } })

    protected fun connectionText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(CallRelayService.NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    protected fun history(): List<HistoryActivity> {
        val session = store.loadStartupSnapshot().session!!
        val scope = HistoryScope(AccountScope.hash(session.serverUrl, session.username, session.serverInstanceId))
        val loaded = runBlocking { HistoryRuntime.process(app).load(scope).await() }
        return (loaded as? HistoryLoadResult.Loaded)?.groups.orEmpty().flatMap { it.activities }
    }
}
