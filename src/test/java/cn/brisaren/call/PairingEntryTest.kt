/*
 * Drives the unpaired screen through each way of joining the computer's group: access code,
 * permanent pairing id, public code, QR scan and LAN discovery, plus the download link. Each test
 * first calls open, which resets the process-wide RelayStatus, grants the first permission prompt
 * and waits for the join screen. pairsTyped reads a value from a computer command, types it and
 * taps the button. It then waits until the phone is ONLINE and the relay has received
 * session.hello. Teardown closes the relay and destroys the screen only if a phone was opened.
 */
package cn.brisaren.call

import cn.brisaren.host.HostDownloadManager
import cn.brisaren.host.HostPhone
import cn.brisaren.host.HostSmsManager
import cn.brisaren.relay.RelayOptions
import cn.brisaren.relay.RelayStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [HostDownloadManager::class, HostSmsManager::class])
class PairingEntryTest {
    /**
     * Both the relay's sink and the phone's sink append here, always under the list's lock.
     */
    private val said = mutableListOf<String>()
    private val relay = RelayStandIn(RelayOptions(plainPort = 0), sink = { synchronized(said) { said += it } }).start()
    private lateinit var phone: HostPhone

    init {
        System.setProperty("javax.net.ssl.trustStore", relay.trustStoreFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", RelayStandIn.TRUST_STORE_PASSWORD)
    }

    @After
    fun closeRelay() {
        relay.close()
        // The guard covers tests that fail before open has assigned a phone.
        if (::phone.isInitialized) phone.system.screen.pause().stop().destroy()
    }

    /** A fresh phone on the unpaired screen, notifications granted. */
    private fun open() {
        RelayStatus.publish(RelayConnectionState.STOPPED) // a fresh process; the object outlives each test
        phone = HostPhone { synchronized(said) { said += it } }.open()
        // Only the first dialog to appear is answered here.
        phone.runUntil { phone.system.dialogShowing != null }
        phone.system.answer(grant = true)
        assertTrue(phone.runUntil { "加入设备组" in phone.texts() })
    }

    private fun assertOnline(meanwhile: () -> Unit = {}) {
        // meanwhile runs on every poll, so a caller can keep feeding input such as camera frames
        // while it waits.
        assertTrue(phone.runUntil(15_000) { meanwhile(); RelayStatus.state.value == RelayConnectionState.ONLINE })
        assertTrue(relay.awaitFrame("session.hello", 5_000) != null)
    }

    private fun showsText(text: String) = assertTrue(phone.texts().toString(), phone.runUntil { text in phone.texts() })

    /** Types what the computer's [command] printed into [field] and taps [button]; the phone goes online. */
    private fun pairsTyped(command: String, printed: String, field: String, button: String) {
        // Captures the word that follows the printed label, for example the four digits after
        // "access code".
        val value = Regex("$printed (\\w+)").find(relay.run(command))!!.groupValues[1]
        phone.type(field, value)
        // tap reports "ok tap" with the label only when it found the button.
        assertEquals("ok tap \"$button\"", phone.tap(button))
        assertOnline()
    }

    @Test
    fun accessCodeFromTheComputerPairsAndConnects() {
        open()
        // No code has been made yet: the stand-in answers 410 as for an expired one.
        phone.type("四位接入码", "1234")
        phone.tap("加入")
        // The expiry message must show, and nothing may be stored as a paired session.
        showsText(PairingFailure.EXPIRED_ACCESS_CODE.message!!)
        assertNull(AndroidTokenStore(phone.app).pairedSession())
        pairsTyped("code", "access code", "四位接入码", "加入")
    }

    @Test
    fun permanentPairingIdJoinsTheComputersGroup() {
        open()
        pairsTyped("pairid", "pairing id", "永久配对编号", "用配对编号加入")
        // The stored session carries the computer's user.
        assertEquals("demo", AndroidTokenStore(phone.app).pairedSession()!!.username)
    }

    @Test
    fun publicPairingCodePairs() {
        open()
        pairsTyped("pubcode", "public pairing code", "临时配对码", "用配对码配对")
    }

    @Test
    fun replayedQrShowsItsErrorAndTheNextCodePairs() {
        val used = File("target/qr/used.png")
        val payload = Regex(": (\\{.*\\})").find(relay.run("qr $used"))!!.groupValues[1]
        // Enrolling another phone with this QR first uses it up, so scanning it later is a replay.
        PairingApi().enrollQr(PairingApi.parseQrPayload(payload), "another-phone", "另一台手机")
        open()
        phone.tap("扫码加入")
        // The camera shows the code frame after frame, as a real one does.
        assertTrue(phone.runUntil { phone.camera(used); PairingFailure.REPLAYED.message in phone.texts() })
        val fresh = File("target/qr/fresh.png")
        relay.run("qr $fresh")
        // The new QR is fed on each poll until the phone is online.
        assertOnline { phone.camera(fresh) }
    }

    @Test
    fun computerFoundOnTheLanEnrollsAndIsRediscovered() {
        open()
        phone.tap("查找局域网电脑")
        // The select tap is retried until it reports ok, which happens once discovery has found
        // the computer.
        assertTrue(phone.runUntil { phone.tap("选择").startsWith("ok") })
        assertOnline()
        val session = AndroidTokenStore(phone.app).pairedSession()!!
        // The stored session holds the LAN instance id and the relay's plain URL.
        assertEquals(relay.lanInstanceId, session.serverInstanceId)
        assertEquals(relay.plainUrl, session.serverUrl)
        // One discovery from the screen, then the service's before it connects.
        assertTrue(synchronized(said) { said.count { it.startsWith("discovery: request") } } >= 2)
    }

    @Test
    fun downloadLinkOpensTheComputerSoftwarePage() {
        open()
        phone.tap("下载电脑端软件")
        // Passes once the host reports an activity launch whose text contains the approved
        // download URL.
        assertTrue(phone.runUntil { synchronized(said) { said.any { it.startsWith("activity:") && GreetingSoftwareDownload.APPROVED_URL in it } } })
    }
}
