package cn.brisaren.call

import cn.brisaren.host.HostDownloadManager
import cn.brisaren.host.HostPhone
import cn.brisaren.host.HostSmsManager
import cn.brisaren.relay.RelayOptions
import cn.brisaren.relay.RelayStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [HostDownloadManager::class, HostSmsManager::class])
class PairingEntryTest {
    private val relay = RelayStandIn(RelayOptions(plainPort = 0), sink = {}).start()

    init {
        System.setProperty("javax.net.ssl.trustStore", relay.trustStoreFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", RelayStandIn.TRUST_STORE_PASSWORD)
    }

    @After
    fun closeRelay() = relay.close()

    @Test
    fun accessCodeFromTheComputerPairsAndConnects() {
        val phone = HostPhone().open()
        phone.runUntil { phone.system.dialogShowing != null }
        phone.system.answer(grant = true)
        val code = Regex("access code (\\d{4})").find(relay.run("code"))!!.groupValues[1]
        phone.type("四位接入码", code)
        phone.tap("加入")
        assertTrue(phone.runUntil(15_000) { RelayStatus.state.value == RelayConnectionState.ONLINE })
        assertTrue(relay.awaitFrame("session.hello", 5_000) != null)
    }
}
