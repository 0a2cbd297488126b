package cn.brisaren.call

import cn.brisaren.host.HostDownloadManager
import cn.brisaren.host.HostPhone
import cn.brisaren.host.HostSmsManager
import cn.brisaren.relay.PhoneFrame
import cn.brisaren.relay.RelayOptions
import cn.brisaren.relay.RelayStandIn
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Tests of the start's phone against the relay stand-in, as the README start runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [HostDownloadManager::class, HostSmsManager::class])
abstract class RelayPhoneTest {
    protected val relay = RelayStandIn(RelayOptions(plainPort = 0), sink = {}).start()

    init {
        System.setProperty("javax.net.ssl.trustStore", relay.trustStoreFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", RelayStandIn.TRUST_STORE_PASSWORD)
    }

    /** The relay state is the process's: the next test starts from a stopped relay. */
    @After
    fun closeRelay() {
        relay.close()
        RelayStatus.publish(RelayConnectionState.STOPPED)
        RelayStatus.clearDevices()
        RelayStatus.clearGroup()
        RelayStatus.clearActiveAssignment()
    }

    protected fun accessCode(): String = Regex("access code (\\d{4})").find(relay.run("code"))!!.groupValues[1]

    /** The phone paired by an access code from the computer, every permission it asks for granted, online. */
    protected fun openPairedPhone(say: (String) -> Unit = {}): HostPhone {
        val phone = HostPhone(say).open()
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
}
