/*
 * Runs the paired phone app against a local relay and checks the session lifecycle end to end. It
 * covers the hello frame and ping answers, reconnect backoff, reconnecting at once when the
 * network returns, and which relay errors stop the service. It also covers finding a LAN computer
 * again through discovery or falling back to the stored address, and how startup asks for runtime
 * permissions. Relay commands such as "ping", "drop", "error" and "kick" steer the server, while
 * said collects the phone's log lines.
 */
package cn.brisaren.call

import android.Manifest
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

internal class RelaySessionTest : RelayPhoneTest() {
    @Test
    fun sessionComesOnlineAnswersPingsAndReconnectsWithBackoff() {
        online()
        // The hello must carry the stored paired token and this device's id.
        val hello = relay.awaitFrame("session.hello", 1_000)!!.json
        assertEquals(store.pairedSession()!!.token, hello.getString("token"))
        assertEquals(store.getOrCreateDeviceId(), hello.getJSONObject("device").getString("deviceId"))
        // The status line reads "online, waiting for computer commands".
        assertEquals("已在线，等待电脑指令", connectionText())
        assertTrue("在线" in phone.texts().joinToString())
        val ping = relay.run("ping")
        // The pong's nonce must appear in the relay's reply to "ping". runUntil polls because the
        // pong arrives only after several looper steps.
        assertTrue(ping, phone.runUntil { relay.awaitFrame("session.pong", 20)?.json?.getString("nonce")?.let { it in ping } == true })
        // "drop" cuts the socket, and the phone must say hello again on its own.
        relay.run("drop")
        assertTrue(phone.runUntil { relay.awaitFrame("session.hello", 20) != null })
        awaitOnline()
        // With the relay closed for good, the announced waits grow 0, 1, 2 seconds and the state
        // stays RECONNECTING.
        relay.close()
        saidLine("连接中断，0 秒后重试")
        saidLine("连接中断，1 秒后重试")
        saidLine("连接中断，2 秒后重试")
        assertEquals(RelayConnectionState.RECONNECTING, RelayStatus.state.value)
    }

    @Test
    fun networkComingBackReconnectsAtOnceOnAConnectionThatCarriesRenames() {
        online()
        relay.run("drop")
        assertTrue(phone.runUntil { RelayStatus.state.value == RelayConnectionState.RECONNECTING })
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Fakes the network coming back by calling onAvailable on every registered network
        // callback. The phone should then reconnect without waiting out the backoff.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        awaitOnline()
        // A rename sent after the reconnect shows that the new connection carries device frames.
        phone.tap("设置")
        phone.type("设备名称", "卧室手机")
        phone.tap("保存设备名称")
        assertNotNull(phone.awaitFrame("device.rename", "卧室手机"))
    }

    @Test
    fun onlyAuthenticationFailuresStopTheService() {
        online()
        // A rate_limited error only shows its message, and the session stays ONLINE.
        relay.run("error rate_limited 请求太频繁")
        assertTrue(phone.runUntil { connectionText() == "连接提示：请求太频繁" })
        assertEquals(RelayConnectionState.ONLINE, RelayStatus.state.value)
        // auth_failed must stop the service through stopSelf and leave AUTH_ERROR with a "rejoin"
        // hint.
        relay.run("error auth_failed 令牌已吊销")
        saidLine("service: stop CallRelayService (stopSelf)")
        assertEquals(RelayConnectionState.AUTH_ERROR, RelayStatus.state.value)
        assertTrue("身份已失效，请重新加入" in phone.texts().joinToString())
        // The stopped service leaves no session open at the relay.
        assertTrue(phone.runUntil { "offline" in relay.run("devices").lines().first { store.getOrCreateDeviceId() in it } })
        (phone.activity as MainActivity).startRelay()
        awaitOnline()
        // Clearing said ensures the stop line awaited next comes from the kick and not from the
        // earlier auth failure.
        said.clear()
        // A kick is treated like an authentication failure.
        relay.run("kick")
        saidLine("service: stop CallRelayService (stopSelf)")
        assertEquals(RelayConnectionState.AUTH_ERROR, RelayStatus.state.value)
    }

    @Test
    fun lanSessionFindsItsComputerAgainBeforeConnecting() {
        val deviceId = store.getOrCreateDeviceId()
        // Enrols directly against the relay to get real credentials.
        val enrolled = PairingApi().enroll(relay.plainUrl, deviceId, "测试手机")
        // Paired while the computer listened on another port.
        store.savePaired(PairedSessionSnapshot("http://127.0.0.1:9", enrolled.serverInstanceId, enrolled.username, enrolled.token, deviceId, "测试手机"))
        // Granting notifications up front lets the relay start without the permission dialog seen
        // in the startup test below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open()
        awaitOnline()
        assertEquals(relay.plainUrl, store.pairedSession()!!.serverUrl)
    }

    @Test
    fun lanSessionConnectsToItsStoredAddressWhenDiscoveryGetsNoAnswer() {
        val deviceId = store.getOrCreateDeviceId()
        val enrolled = PairingApi().enroll(relay.plainUrl, deviceId, "测试手机")
        store.savePaired(PairedSessionSnapshot(relay.plainUrl, enrolled.serverInstanceId, enrolled.username, enrolled.token, deviceId, "测试手机"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Another loopback address of this machine, where nothing answers discovery.
        System.setProperty("brisaren.discovery.address", "127.0.0.2")
        try {
            open()
            awaitOnline()
        } finally {
            System.setProperty("brisaren.discovery.address", "127.0.0.1")
        }
    }

    @Test
    fun startupAsksAfterTheFirstResumeAndStartsTheRelayOnceGranted() {
        pair()
        open()
        // The dialog must be showing before any service start is logged. The relay starts only
        // after the grant.
        assertTrue(phone.runUntil { phone.system.dialogShowing == "POST_NOTIFICATIONS" })
        assertFalse(said.any { it.startsWith("service: start") })
        phone.system.answer(grant = true)
        awaitOnline()
    }

    @Test
    fun permanentlyDeniedPermissionIsNotAskedAgain() {
        pair(Manifest.permission.POST_NOTIFICATIONS)
        store.setDirectCallEnabled(true)
        open()
        val activity = phone.activity as MainActivity
        // Denies CALL_PHONE twice, reloading the startup snapshot each time so the activity acts
        // on the stored denial state.
        repeat(2) {
            assertTrue(phone.runUntil { phone.system.dialogShowing == "CALL_PHONE" })
            phone.system.answer(grant = false)
            phone.runFor(200)
            activity.loadStartupSnapshot()
        }
        // After the second denial no further dialog may appear. The store records a permanent
        // denial without any "denied for good" log line.
        phone.runFor(1_000)
        assertNull(phone.system.dialogShowing)
        assertFalse(said.toString(), said.any { "denied for good" in it })
        assertTrue(store.loadStartupSnapshot().callPermissionPermanentlyDenied)
    }
}
