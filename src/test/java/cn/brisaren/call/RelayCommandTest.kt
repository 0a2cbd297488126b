/*
 * Sends dial and SMS commands from the computer side and checks the results on the phone: ack
 * frames, calls and texts recorded by the host, notifications, RelayStatus's pending state and
 * history entries. Most tests pair through pair with chosen permissions and store settings, then
 * open the phone and wait until it is online. answer sends a command and returns the next ack of
 * the given type.
 */
package cn.brisaren.call

import android.Manifest
import android.telecom.TelecomManager
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

internal class RelayCommandTest : RelayPhoneTest() {
    /**
     * Joins outcome and reason with a space, so an ack without a reason reads "accepted " with a
     * trailing space.
     */
    private fun outcome(frame: cn.brisaren.relay.PhoneFrame) = frame.json.getString("outcome") + " " + frame.json.optString("reason")

    /**
     * Lists the outgoing calls recorded by Robolectric's TelecomManager shadow, as address
     * strings.
     */
    private fun placedCalls() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.map { it.address.toString() }

    /** Direct calling on; the startup prompt for CALL_PHONE is refused once, so a dial must ask again. */
    private fun onlineWithoutCallPermission() {
        // Only POST_NOTIFICATIONS is granted, so opening the phone raises the CALL_PHONE prompt,
        // which is then refused.
        pair(Manifest.permission.POST_NOTIFICATIONS)
        store.setDirectCallEnabled(true)
        open()
        assertTrue(phone.runUntil { phone.system.dialogShowing == "CALL_PHONE" })
        phone.system.answer(grant = false)
        awaitOnline()
    }

    @Test
    fun directCallGoesOutOnTheSpeakerAndIsRecorded() {
        pair(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        store.setDirectCallEnabled(true)
        online()
        val ack = answer("dial 13800138000", "dial.ack")
        assertEquals("accepted ", outcome(ack))
        assertEquals(listOf("tel:+8613800138000"), placedCalls())
        saidLine("audio: call audio on speaker")
        // The history must hold an accepted entry under the same commandId as the ack.
        assertTrue(phone.runUntil { history().any { it.commandId == ack.json.getString("commandId") && it.result == "accepted" } })
    }

    @Test
    fun withoutDirectCallingTheDialAsksForConfirmationAndTheGateRejectsTheRest() {
        online()
        assertEquals("requires_confirmation 请在通知中确认拨号", outcome(answer("dial 13800138000", "dial.ack")))
        saidLine("notification: 米饭速拨：电脑请求拨号 — 点击拨打 13800138000")
        // The pending call carries the number in +86 form.
        assertEquals("+8613800138000", RelayStatus.pendingCall.value?.phoneNumber)
        assertTrue(phone.runUntil { phone.texts().any { "待处理拨号：13800138000" in it } })
        // replay resends the previous command and is rejected, as is dialx; neither places a call.
        assertEquals("rejected 指令已过期、重复或不安全", outcome(answer("replay", "dial.ack")))
        assertEquals("rejected 指令已过期、重复或不安全", outcome(answer("dialx 13900139000", "dial.ack")))
        assertTrue(placedCalls().isEmpty())
        phone.runFor(300)
        // After a short run, only the first dial appears in history, so the rejected commands left
        // no entry.
        assertEquals(listOf("requires_confirmation"), history().map { it.result })
    }

    @Test
    fun grantedPermissionRetriesTheCall() {
        onlineWithoutCallPermission()
        // relay.run is used instead of answer because the ack comes only after the permission
        // dialog is answered.
        relay.run("dial 13800138000")
        assertTrue(phone.runUntil { phone.system.dialogShowing == "CALL_PHONE" })
        assertEquals("+8613800138000", RelayStatus.pendingDirectCallPermission.value?.phoneNumber)
        assertTrue(phone.texts().any { "电脑请求直接拨打 13800138000，需要授予通话权限" in it })
        phone.system.answer(grant = true)
        // Each poll waits at most 20 ms for the ack, so the phone keeps running between polls.
        assertTrue(phone.runUntil { relay.awaitFrame("dial.ack", 20)?.let { outcome(it) == "accepted " } == true })
        assertEquals(listOf("tel:+8613800138000"), placedCalls())
        // Placing the call clears the pending permission request.
        assertEquals(null, RelayStatus.pendingDirectCallPermission.value)
    }

    @Test
    fun deniedPermissionFallsBackToTheConfirmationNotification() {
        onlineWithoutCallPermission()
        relay.run("dial 13800138000")
        assertTrue(phone.runUntil { phone.system.dialogShowing == "CALL_PHONE" })
        phone.system.answer(grant = false)
        // Refusing the permission falls back to a confirmation ack and a notification.
        assertTrue(phone.runUntil { relay.awaitFrame("dial.ack", 20)?.let { outcome(it) == "requires_confirmation 请在通知中确认拨号" } == true })
        saidLine("点击拨打 13800138000")
        // Denied for good now: the app answers the next request itself, without a dialog.
        assertEquals("requires_confirmation 请在通知中确认拨号", outcome(answer("dial 13900139000", "dial.ack")))
        assertEquals(null, phone.system.dialogShowing)
        assertTrue(placedCalls().isEmpty())
    }

    @Test
    fun unansweredPermissionExpiresWithAFailedAck() {
        onlineWithoutCallPermission()
        // The dial carries an extra argument, 2, and the test reads the deadline from
        // pendingCall.expiresAt instead of assuming one.
        relay.run("dial 13800138000 2")
        assertTrue(phone.runUntil { RelayStatus.pendingDirectCallPermission.value != null })
        val expiresAt = Instant.parse(RelayStatus.pendingCall.value!!.expiresAt).toEpochMilli()
        // Sleeps until 200 ms after the expiry; for example, a deadline 1500 ms away gives 1700
        // ms. maxOf keeps the sleep at zero if the deadline has already passed.
        Thread.sleep(maxOf(0, expiresAt - System.currentTimeMillis() + 200))
        // answer gets an empty command here just to collect the next dial.ack.
        assertEquals("failed 拨号请求已过期，未执行电话操作", outcome(answer("", "dial.ack")))
        assertEquals(null, RelayStatus.pendingDirectCallPermission.value)
    }

    @Test
    fun ackOfACommandCutOffByAReconnectWaitsForTheNextSession() {
        onlineWithoutCallPermission()
        // The current session's hello is taken first, so the check after the drop can only match
        // the new session's hello.
        relay.awaitFrame("session.hello", 1_000)
        relay.run("dial 13800138000")
        assertTrue(phone.runUntil { RelayStatus.pendingDirectCallPermission.value != null })
        relay.run("drop")
        assertTrue(phone.runUntil { relay.awaitFrame("session.hello", 20) != null })
        // The failed ack went to ProcessDialAckOutbox with the old socket and comes out after ready.
        assertEquals("failed 连接已切换，拨号未执行", outcome(answer("", "dial.ack")))
    }

    @Test
    fun smsOpensTheComposerInFrontAndANotificationBehind() {
        online()
        assertEquals("accepted ", outcome(answer("sms 13800138000 你好，明天见", "sms.ack")))
        saidLine("activity: action=android.intent.action.SENDTO data=smsto:+8613800138000")
        // Pausing the screen moves the app to the background, so the second SMS request goes to a
        // notification instead of the composer.
        phone.system.screen.pause()
        assertEquals("requires_confirmation tap the notification to open the SMS composer", outcome(answer("sms 13900139000 会议改到三点", "sms.ack")))
        saidLine("notification: 米饭速拨：电脑请求发短信 — 点击给 13900139000 编辑短信")
        assertEquals("rejected 短信指令已过期、重复或不安全", outcome(answer("replay", "sms.ack")))
        // smsd is refused while direct SMS is switched off.
        assertEquals("rejected direct SMS is disabled", outcome(answer("smsd 13900139000 - 直接发", "sms.ack")))
        // Four SMS commands were answered, and three SMS entries are expected in history.
        assertTrue(phone.runUntil { history().count { it.action == HistoryAction.SMS } == 3 })
    }

    @Test
    fun directSmsGoesOutOnTheChosenSimAndReportsDelivery() {
        pair(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        store.setDirectSmsEnabled(true)
        // Slot 1 is preferred, so "-" as the slot argument below sends through slot 1.
        store.setPreferredSimSlot(1)
        online()
        val ack = answer("smsd 13800138000 - 快递放门口了", "sms.ack")
        assertEquals("accepted ", outcome(ack))
        saidLine("sms: to +8613800138000 via SIM slot 1, 1 part(s): 快递放门口了")
        // The delivery report reaches RelayStatus under the ack's commandId.
        assertTrue(phone.runUntil { RelayStatus.smsStatus.value == SmsStatusEvent(ack.json.getString("commandId"), SmsDeliveryStatus.DELIVERED) })
        assertTrue(phone.runUntil { phone.texts().any { "短信状态：已送达" in it } })
        // An explicit 0 overrides the preference and sends through slot 0.
        assertEquals("accepted ", outcome(answer("smsd 13900139000 0 第一张卡", "sms.ack")))
        saidLine("sms: to +8613900139000 via SIM slot 0")
        // Slot 3 makes the dispatch fail, and the ack reports the failure.
        assertEquals("failed direct SMS dispatch failed", outcome(answer("smsd 13900139000 3 第四张卡", "sms.ack")))
    }
}
