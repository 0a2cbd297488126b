/*
 * Checks PairingApi's refusals and AuthApi's account calls against a relay started for each test
 * instance. The JVM is pointed at the relay's trust store through system properties before any
 * request is made. qrPayload asks the relay for a QR and takes the JSON printed after a colon; the
 * tests then alter that JSON to probe the URL checks.
 */
package cn.brisaren.call

import cn.brisaren.host.HostDownloadManager
import cn.brisaren.host.HostSmsManager
import cn.brisaren.relay.RelayOptions
import cn.brisaren.relay.RelayStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** PairingApi's error branches and AuthApi against the relay stand-in (the same sandbox as PairingEntryTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [HostDownloadManager::class, HostSmsManager::class])
class PairingApiTest {
    private val relay = RelayStandIn(RelayOptions(plainPort = 0), sink = {}).start()

    init {
        // This runs in init, so the trust store is set before the first HTTPS connection of any
        // test.
        System.setProperty("javax.net.ssl.trustStore", relay.trustStoreFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", RelayStandIn.TRUST_STORE_PASSWORD)
    }

    @After
    fun closeRelay() = relay.close()

    /**
     * Captures the brace-delimited JSON after ": " in the command output; the !! fails the test if
     * none is printed.
     */
    private fun qrPayload(): String = Regex(": (\\{.*\\})").find(relay.run("qr target/qr/api.png"))!!.groupValues[1]

    @Test
    fun wrongPublicCodeIsAnInvalidCode() {
        // PairingFailure is thrown as an exception, so the caught value is compared with the
        // constant itself.
        val failure = assertThrows(PairingFailure::class.java) { PairingApi().pairPublicCode("NOPE42", "phone-1", "手机") }
        assertEquals(PairingFailure.INVALID_CODE, failure)
    }

    @Test
    fun unsafeRelayUrlsAreRefused() {
        // Changing the QR relay URL's scheme from https to http makes parsing fail.
        val plainQr = qrPayload().replace("https:", "http:")
        assertEquals(PairingFailure.INVALID_RESPONSE, assertThrows(PairingFailure::class.java) { PairingApi.parseQrPayload(plainQr) })
        // A successful answer that names a plain-http relay is refused as well.
        val answer = """{"token":"t","user":{"username":"demo"},"serverInstanceId":"i","relayUrl":"http://relay.example"}"""
        assertEquals(PairingFailure.INVALID_RESPONSE, assertThrows(PairingFailure::class.java) { PairingApi.parseResponse(200, answer) })
        // An answer without relayUrl falls back to the URL asked; plain http only to a private host.
        val bare = """{"token":"t","user":{"username":"demo"},"serverInstanceId":"i"}"""
        assertEquals(PairingFailure.INVALID_RESPONSE, assertThrows(PairingFailure::class.java) { PairingApi.parseResponse(200, bare, "http://relay.example") })
    }

    @Test
    fun qrWithAWssRelayEnrollsOverHttps() {
        // A wss scheme in the QR is still accepted, and enrolling succeeds with the demo user.
        val payload = PairingApi.parseQrPayload(qrPayload().replace("https:", "wss:"))
        assertEquals("demo", PairingApi().enrollQr(payload, "phone-1", "手机").username)
    }

    @Test
    fun accountLoginAndRegister() {
        val auth = AuthApi()
        assertEquals("demo", auth.login(RelayStandIn.RELAY_URL, "demo", "demo1234").username)
        // A wrong password fails with the relay's message as the exception text.
        assertEquals("用户名或密码错误", assertThrows(IllegalStateException::class.java) { auth.login(RelayStandIn.RELAY_URL, "demo", "nope1234") }.message)
        val registered = auth.register(RelayStandIn.RELAY_URL, " alice ", "secret99")
        // The name registered with surrounding spaces comes back as alice, and logging in as alice
        // works afterwards.
        assertEquals("alice", registered.username)
        assertTrue(registered.token.isNotBlank())
        assertEquals("alice", auth.login(RelayStandIn.RELAY_URL, "alice", "secret99").username)
        // Registering the same name a second time is refused.
        assertEquals("用户名已存在", assertThrows(IllegalStateException::class.java) { auth.register(RelayStandIn.RELAY_URL, "alice", "secret99") }.message)
    }
}
