/*
 * Covers the device group as the home screen and the device-switch page show it, plus the helpers
 * those screens rely on. The end-to-end tests pair one phone, then change the group from outside
 * through relay.run or through PairingApi and GroupApi calls made with another device's token.
 * Each one waits until the phone's texts follow. The last two tests call canActivateFromAndroid,
 * deviceGroupDisplayName and computerDisplayName directly.
 */
package cn.brisaren.call

import cn.brisaren.relay.RelayStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeGroupTest : RelayPhoneTest() {
    @Test
    fun homeAndDeviceSwitchShowTheGroupAndActivationMovesTheActivePhone() {
        val phone = openPairedPhone()
        // A second phone joins with a fresh access code but never connects, so the group now holds
        // the computer and two phones, one of them offline.
        PairingApi().joinWithAccessCode(accessCode(), "phone-2", "第二台手机")
        assertTrue(phone.shows("我的设备组 · 书房电脑"))
        phone.tap("激活本机")
        // Tapping activate must make the phone send a device.activate frame.
        assertNotNull(phone.awaitFrame("device.activate"))
        assertTrue(phone.shows("本机已激活"))
        // The computer moves the activation to the second phone, which the phone then shows as
        // offline.
        relay.run("activate phone-2")
        assertTrue(phone.shows("当前激活手机：第二台手机（离线）"))
        phone.tap("切换↗")
        assertTrue(phone.shows("手机 · 离线 · 已激活"))
        assertTrue(phone.texts().containsAll(listOf("当前电脑", "书房电脑", "组内共 3 台设备")))
        // Activating from the switch page takes the activation back, and the relay's device line
        // for the second phone no longer says ACTIVE.
        phone.tap("激活")
        assertTrue(phone.shows("本机是当前激活手机（在线）"))
        assertFalse("ACTIVE" in relay.run("devices").lines().single { "第二台手机" in it })
    }

    @Test
    fun generatedGroupCodePairsAnotherPhone() {
        val phone = openPairedPhone()
        phone.tap("切换↗")
        phone.tap("生成接入码")
        // Waits until any four-digit text appears, then takes the first one as the new code and
        // uses it to join a third device.
        assertTrue(phone.runUntil { phone.texts().any { it.matches(Regex("\\d{4}")) } })
        val code = phone.texts().first { it.matches(Regex("\\d{4}")) }
        assertTrue(phone.texts().any { it.startsWith("有效至 ") })
        PairingApi().joinWithAccessCode(code, "phone-3", "新手机")
        assertTrue(phone.shows("新手机"))
    }

    @Test
    fun newGroupTakesThisPhoneOutOfTheOldOneUnderItsCurrentName() {
        val phone = openPairedPhone()
        phone.tap("设置")
        phone.type("设备名称", "前台手机")
        phone.tap("保存设备名称")
        // Waiting for the device.rename frame that carries the new name makes sure the relay has
        // the name before the group changes.
        assertNotNull(phone.awaitFrame("device.rename", "前台手机"))
        phone.tap("返回首页")
        phone.tap("切换↗")
        phone.type("新组名称", "出差组")
        phone.tap("创建新组")
        // Creating a group opens a new session, and its session.hello must already carry the
        // renamed device.
        assertEquals("前台手机", phone.awaitFrame("session.hello")!!.json.getJSONObject("device").getString("name"))
        // The longer timeout leaves room for the reconnect into the new group.
        assertTrue(phone.runUntil(15_000) { "设备组：出差组" in phone.texts() && RelayStatus.state.value == RelayConnectionState.ONLINE })
        val groups = relay.run("groups").lines()
        assertTrue(groups.single { "出差组" in it }.contains("前台手机"))
        // The phone must now be listed only under the new group.
        assertFalse(groups.single { "我的设备组" in it }.contains("前台手机"))
        phone.tap("设置")
        // Each miss scrolls down; the let returns false, so only finding the bracketed name ends
        // the wait.
        assertTrue(phone.runUntil { "[前台手机]" in phone.texts() || phone.scroll("down").let { false } })
    }

    @Test
    fun groupCanBeReadAndRenamedAndThePhoneShowsTheNewName() {
        val phone = openPairedPhone()
        // The second phone's token is used for the GroupApi calls.
        val token = PairingApi().joinWithAccessCode(accessCode(), "phone-2", "第二台手机").token
        val current = GroupApi().current(RelayStandIn.RELAY_URL, token)
        assertEquals("我的设备组", current.group.displayName)
        assertTrue(current.devices.map { it.name }.containsAll(listOf("书房电脑", "第二台手机")))
        // The group name comes back without its surrounding spaces, and the paired phone shows the
        // new name.
        assertEquals("客厅组", GroupApi().rename(RelayStandIn.RELAY_URL, token, " 客厅组 ").group.displayName)
        assertTrue(phone.shows("设备组：客厅组"))
        // A bad token surfaces as IllegalStateException carrying the re-pair message.
        val refused = assertThrows(IllegalStateException::class.java) { GroupApi().current(RelayStandIn.RELAY_URL, "not-a-token") }
        assertEquals("设备令牌无效，请重新配对", refused.message)
    }

    @Test
    fun onlyThisOnlineInactivePhoneCanActivateWhileOnline() {
        val own = PublicDevice("me", "android", "我的手机", online = true)
        // Activation is allowed only when the id matches, the platform is android, the device is
        // online and not active, and the connection is ONLINE; each line after this one changes
        // one of those conditions.
        assertTrue(canActivateFromAndroid(own, "me", RelayConnectionState.ONLINE))
        assertFalse(canActivateFromAndroid(own, "other", RelayConnectionState.ONLINE))
        assertFalse(canActivateFromAndroid(own.copy(platform = "desktop"), "me", RelayConnectionState.ONLINE))
        assertFalse(canActivateFromAndroid(own.copy(online = false), "me", RelayConnectionState.ONLINE))
        assertFalse(canActivateFromAndroid(own.copy(active = true), "me", RelayConnectionState.ONLINE))
        assertFalse(canActivateFromAndroid(own, "me", RelayConnectionState.RECONNECTING))
    }

    @Test
    fun groupAndComputerNamesFallBack() {
        // A null or blank group name falls back to the default label, and other names are trimmed.
        assertEquals("设备组：默认设备组", deviceGroupDisplayName(null))
        assertEquals("设备组：默认设备组", deviceGroupDisplayName("  "))
        assertEquals("设备组：客厅", deviceGroupDisplayName(" 客厅 "))
        val offline = PublicDevice("d1", "desktop", "旧电脑", online = false)
        val online = PublicDevice("d2", "desktop", "书房电脑", online = true)
        // The online computer's name is preferred; if that name is blank, the offline computer's
        // name is used; with no desktop device at all the generic label is returned.
        assertEquals("书房电脑", computerDisplayName(listOf(offline, online)))
        assertEquals("旧电脑", computerDisplayName(listOf(offline, online.copy(name = " "))))
        assertEquals("电脑", computerDisplayName(listOf(PublicDevice("p", "android", "手机", true))))
    }
}
