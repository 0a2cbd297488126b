/*
 * Opens the paired phone on its settings screen and checks the settings flows end to end. These
 * are the connection rows and log-out, device renaming, call audio mode, direct SMS with SIM
 * choice, and in-app updates (download, checksum refusal, install and retry). Plain unit checks of
 * version comparison, manifest parsing and APK verification follow. Side effects such as calls,
 * audio routing, downloads and started activities are read from the log lines gathered in said and
 * counted by heard. touch picks controls by semantics role and tree order, so the indices depend
 * on the screen layout.
 */
package cn.brisaren.call

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.activity.compose.composeScene
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.brisaren.host.HostPhone
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsUpdateTest : RelayPhoneTest() {
    /**
     * Counts the log lines that match the whole regex, not just part of it.
     */
    private fun heard(line: Regex) = said.count(line::matches)

    /**
     * Each phone records its log lines into said and then moves to the settings screen.
     */
    private fun openPhone() = openPairedPhone { said += it }.also { it.tap("设置") }

    /**
     * The scroll's result is discarded so runUntil keeps polling until the text is shown. The
     * extra 500 ms lets the scroll settle before the next tap.
     */
    private fun HostPhone.scrollTo(text: String) = runUntil { text in texts() || scroll("down").let { false } }.also { runFor(500) }

    /** A finger on the index-th switch or radio button (of those laid out on the screen). */
    private fun HostPhone.touch(role: Role, index: Int): String {
        // Renders first so the semantics bounds match the current frame.
        render()
        val nodes = mutableListOf<SemanticsNode>()
        // Collects nodes depth-first, so index counts matching nodes in tree order.
        fun walk(node: SemanticsNode) { nodes += node; node.children.forEach(::walk) }
        activity.composeScene.semanticsOwners.forEach { walk(it.rootSemanticsNode) }
        val center = nodes.filter { it.config.getOrNull(SemanticsProperties.Role) == role }[index].boundsInRoot.center
        // Any touch result not starting with "ok" fails the check with that result as its message.
        return touch(center.x, center.y).also { check(it.startsWith("ok")) { it } }
    }

    @Test
    fun settingsShowConnectionRowsGoHomeAndLogOut() {
        val phone = openPhone()
        assertTrue(phone.scrollTo("后台运行"))
        // Two "running" rows are expected once the background section is in view.
        assertTrue(phone.runUntil { phone.texts().count { it == "运行中" } == 2 })
        phone.tap("返回首页")
        assertTrue(phone.shows("当前手机"))
        phone.tap("设置")
        phone.tap("退出设备组")
        assertTrue(phone.shows("加入设备组"))
        assertNull(store.pairedSession())
    }

    @Test
    fun deviceNameIsStoredSentAndShownAndBlankOrSameNamesAreNotSaved() {
        val phone = openPhone()
        // Surrounding spaces are trimmed, so the frame and the stored name carry the bare name.
        phone.type("设备名称", " 卧室手机 ")
        phone.tap("保存设备名称")
        val rename = phone.awaitFrame("device.rename", "卧室手机")!!.json
        // The stored timestamp must equal the one sent in the rename frame.
        assertEquals(rename.getString("updatedAt"), store.pairedSession()!!.deviceNameUpdatedAt)
        assertTrue(phone.shows("卧室手机 · demo · 在线"))
        phone.type("设备名称", " ")
        // A blank name, and then an unchanged name, make the save tap return an error instead of
        // saving.
        assertTrue(phone.tap("保存设备名称").startsWith("error"))
        phone.type("设备名称", "卧室手机")
        assertTrue(phone.tap("保存设备名称").startsWith("error"))
    }

    @Test
    fun callAudioModeIsStoredAndTheNextDirectCallFollowsIt() {
        store.setDirectCallEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val phone = openPhone()
        // Radio button 1 selects BLUETOOTH_GREETING and button 0 selects ORDINARY_SPEAKER.
        phone.touch(Role.RadioButton, 1)
        assertTrue(phone.runUntil { store.loadStartupSnapshot().callAudioMode == CallAudioMode.BLUETOOTH_GREETING })
        relay.run("dial 13800138000")
        assertTrue(phone.runUntil { heard(Regex("call: tel:.*")) == 1 })
        phone.touch(Role.RadioButton, 0)
        assertTrue(phone.runUntil { store.loadStartupSnapshot().callAudioMode == CallAudioMode.ORDINARY_SPEAKER })
        assertEquals(0, heard(Regex("audio: call audio on speaker")))
        relay.run("dial 13900139000")
        assertTrue(phone.runUntil { heard(Regex("audio: call audio on speaker")) == 1 })
    }

    @Test
    fun directSmsAsksForItsPermissionRestartsTheRelayAndUsesTheChosenSim() {
        val phone = openPhone()
        assertTrue(phone.scrollTo("直接发短信"))
        // The second switch in tree order is direct SMS. Turning it on asks for SEND_SMS, and the
        // relay then restarts with a hello advertising sms_direct_send.
        phone.touch(Role.Switch, 1)
        assertTrue(phone.runUntil { phone.system.dialogShowing == "SEND_SMS" })
        phone.system.answer(grant = true)
        assertTrue(phone.awaitFrame("session.hello", "sms_direct_send") != null)
        assertTrue(phone.scrollTo("卡 2"))
        // The fifth radio button is SIM 2. After READ_PHONE_STATE is granted it is stored as slot
        // 1, so the SMS below goes out via SIM slot 1.
        phone.touch(Role.RadioButton, 4)
        assertTrue(phone.runUntil { phone.system.dialogShowing == "READ_PHONE_STATE" })
        phone.system.answer(grant = true)
        assertEquals(1, store.loadStartupSnapshot().preferredSimSlot)
        phone.awaitFrame("session.hello")
        relay.run("smsd 13800138000 - 你好")
        assertTrue(phone.runUntil { heard(Regex("sms: to \\+8613800138000 via SIM slot 1, .*")) == 1 })
    }

    @Test
    fun updateIsInstalledAfterVerificationAndABadChecksumIsRefused() {
        val phone = openPhone()
        assertTrue(phone.shows("下载更新"))
        // The first download is verified and handed to the package installer, and no install is
        // left pending.
        phone.tap("下载更新")
        val installer = Regex("activity: action=android.intent.action.VIEW .*type=application/vnd.android.package-archive")
        assertTrue(phone.runUntil { heard(installer) == 1 })
        assertFalse(UpdateApi().hasPendingInstall(app))
        relay.run("version 0.2.27")
        // "badsha" makes the relay serve a wrong checksum for 0.2.27. The download still completes
        // (two "done" lines), but the installer count stays at 1 and nothing is left pending.
        relay.run("badsha on")
        phone.tap("检查更新")
        assertTrue(phone.shows("发现新版本 0.2.27"))
        phone.tap("下载更新")
        assertTrue(phone.runUntil { heard(Regex("download: #\\d+ done.*")) == 2 && !UpdateApi().hasPendingInstall(app) })
        // This wait gives a late installer launch time to be counted.
        phone.runFor(500)
        assertEquals(1, heard(installer))
        // An offered version equal to or older than the installed one reports "already latest".
        relay.run("version 0.2.25")
        phone.tap("检查更新")
        assertTrue(phone.shows("已是最新版本（0.2.25）"))
    }

    @Test
    fun installThatCouldNotStartIsRetried() {
        val phone = openPhone()
        // The update channel is created first with IMPORTANCE_NONE. The screen is then paused so
        // the install cannot start and is kept pending until "continue install" is tapped after
        // resume.
        app.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(UpdateApi.APK_INSTALL_CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_NONE))
        assertTrue(phone.shows("下载更新"))
        phone.tap("下载更新")
        phone.system.screen.pause()
        assertTrue(phone.runUntil { heard(Regex("download: #\\d+ done.*")) == 1 })
        phone.runFor(500)
        assertTrue(UpdateApi().hasPendingInstall(app))
        phone.system.screen.resume()
        assertTrue(phone.shows("继续安装"))
        phone.tap("继续安装")
        assertTrue(phone.runUntil { heard(Regex("activity: action=android.intent.action.VIEW .*")) == 1 })
        assertFalse(UpdateApi().hasPendingInstall(app))
    }

    @Test
    fun manifestVersionsCompareByNumberAndIncompleteManifestsFail() {
        // Builds a manifest in which only the offered version varies.
        fun newer(offered: String, current: String) = UpdateManifest(UpdateArtifact(offered, "a.apk", 1, "x", "u")).isNewerThan(current)
        listOf("0.2.26" to "0.2.25", "0.10.0" to "0.9.9", "0.2.25.1" to "0.2.25", "1" to "0.9").forEach { (o, c) -> assertTrue(o, newer(o, c)) }
        // An equal version, a trailing zero part, and 0.2.3 against 0.2.25 (3 < 25) are not newer.
        listOf("0.2.25" to "0.2.25", "0.2.25.0" to "0.2.25", "0.2.3" to "0.2.25").forEach { (o, c) -> assertFalse(o, newer(o, c)) }
        val good = """"fileName":"a.apk","size":1,"sha256":"x","url":"u""""
        assertEquals("0.2.26", UpdateManifest.parse("""{"android":{"version":"0.2.26",$good}}""").android.version)
        // A non-object, a missing android entry, a non-numeric version and a zero size must each
        // throw IllegalStateException with UPDATE_MANIFEST_INVALID.
        listOf("[]", "{}", """{"android":{"version":"0.2.x",$good}}""", """{"android":{"version":"1",${good.replace("\"size\":1", "\"size\":0")}}}""")
            .forEach { assertEquals("UPDATE_MANIFEST_INVALID", assertThrows(IllegalStateException::class.java) { UpdateManifest.parse(it) }.message) }
    }

    @Test
    fun downloadMustMatchSizeAndLowercaseSha256() {
        val apk = "placeholder apk".toByteArray()
        // The expected hash is lowercase hex, two digits per byte.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        fun verify(bytes: ByteArray, size: Long = apk.size.toLong(), hash: String = sha) =
            UpdateApi.verifyDownloadedApk(bytes.inputStream(), size, hash)
        assertTrue(verify(apk))
        // Rejected cases: one byte too many, one too few, the same length with the last byte
        // changed, an uppercase hash, and a declared size of 0.
        assertFalse(verify(apk + 0))
        assertFalse(verify(apk.copyOf(apk.size - 1)))
        assertFalse(verify(apk.copyOf(apk.size - 1) + 0))
        assertFalse(verify(apk, hash = sha.uppercase()))
        assertFalse(verify(apk, size = 0))
    }
}
