/*
 * Exercises the history tab of a paired phone from end to end, then the history types on their
 * own. The UI tests open a phone through openPairedPhone and drive the computer with relay.run
 * commands. They wait for each ack frame so the command is recorded before the tab is read through
 * the screen texts. The later tests build ActivityHistoryRepository, HistoryRuntime and
 * HistoryGroup over an in-memory persistence and check note merging, ordering and search without
 * any screen.
 */
package cn.brisaren.call

import cn.brisaren.host.HostPhone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class HistoryTabTest : RelayPhoneTest() {
    /**
     * Keeps only texts that are exactly eleven digits starting with 1, so the result is the group
     * rows in display order; note lines, status lines and +86 forms never match the whole-string
     * regex.
     */
    private fun HostPhone.rows() = texts().filter { it.matches(Regex("1\\d{10}")) }

    /**
     * Runs a computer command and then blocks until the phone sends the matching ack, so the next
     * command or tap cannot race the one before it.
     */
    private fun HostPhone.command(line: String, ack: String) {
        relay.run(line)
        awaitFrame(ack)
    }

    @Test
    fun commandsShowNewestFirstAndSearchAndPinWork() {
        val phone = openPairedPhone()
        phone.command("dial 13800138000", "dial.ack")
        phone.command("dial 13900139000", "dial.ack")
        phone.command("sms 13700137000 你好", "sms.ack")
        phone.tap("历史")
        // Newest first: the SMS sent last heads the list and the first dial ends it.
        assertTrue(phone.runUntil { phone.rows() == listOf("13700137000", "13900139000", "13800138000") })
        // Each row carries a relative time and a status line, and both of these strings must be
        // somewhere on screen.
        assertTrue(phone.texts().containsAll(listOf("刚刚 · 未记录模板", "刚刚 · 等待确认")))
        // A digit prefix typed into the search field narrows the list to the single matching
        // number.
        phone.type("搜索号码或备注", "1380")
        assertTrue(phone.runUntil { phone.rows() == listOf("13800138000") })
        // The pin applies to the only visible row; once the search is cleared, that row sits above
        // the newer unpinned rows, which keep their newest-first order.
        phone.tap("置顶")
        phone.type("搜索号码或备注", "")
        assertTrue(phone.runUntil { phone.rows() == listOf("13800138000", "13700137000", "13900139000") })
        // The pin button's label has flipped to its unpin form.
        assertTrue("取消置顶" in phone.texts())
    }

    @Test
    fun savedNoteReachesTheComputerAndCallbackPlacesACall() {
        // Direct calling is switched on in the store before the phone opens, so the callback tap
        // places a call instead of asking for confirmation.
        AndroidTokenStore(RuntimeEnvironment.getApplication()).setDirectCallEnabled(true)
        val said = mutableListOf<String>()
        // The host sink appends under the list's own lock, and every read below takes the same
        // lock.
        val phone = openPairedPhone { synchronized(said) { said += it } }
        phone.command("dial 13800138000", "dial.ack")
        phone.tap("历史")
        phone.runUntil { "13800138000" in phone.texts() }
        phone.tap("13800138000")
        phone.type("备注", "老客户")
        phone.tap("保存备注")
        // Saving makes the phone send a note.snapshot, and its first entry must hold the saved
        // number in +86 form with the note.
        val sent = phone.awaitFrame("note.snapshot")!!.json.getJSONArray("notes").getJSONObject(0)
        assertEquals("+8613800138000" to "老客户", sent.getString("phoneNumber") to sent.getString("note"))
        // The computer's notes listing has to contain the note too.
        assertTrue("老客户" in relay.run("notes"))
        phone.tap("回拨")
        // Two call lines are expected: one from the earlier dial command and one from the callback
        // tap.
        assertTrue(phone.runUntil { synchronized(said) { said.count { it == "call: tel:+8613800138000" } } == 2 })
        assertTrue(phone.runUntil { phone.texts().count { it.startsWith("拨号 · ") } == 2 })
    }

    @Test
    fun notesFromTheComputerShowAndASnapshotIsAnsweredWithTheMergedSet() {
        val phone = openPairedPhone()
        phone.command("dial 13800138000", "dial.ack")
        phone.tap("历史")
        // The computer sets a note on a number this phone never dialled, and that note still has
        // to appear in the tab.
        relay.run("note 13900139000 重要客户")
        assertTrue(phone.runUntil { "重要客户" in phone.texts() })
        relay.run("snapshot")
        val answer = phone.awaitFrame("note.snapshot")!!.json.getJSONArray("notes")
        val notes = (0 until answer.length()).associate { answer.getJSONObject(it).let { n -> n.getString("phoneNumber") to n.getString("note") } }
        // The reply merges both sides: the dialled number with an empty note and the remote-only
        // number with the computer's note.
        assertEquals(mapOf("+8613800138000" to "", "+8613900139000" to "重要客户"), notes)
    }

    /**
     * Keeps the last written string in memory; read returns null until the first write.
     */
    private class Memory : HistoryPersistence {
        var value: String? = null
        override fun write(value: String) { this.value = value }
        override fun read() = value
    }

    @Test
    fun remoteNoteWinsOnlyWhenLater() {
        val history = ActivityHistoryRepository(Memory())
        history.updateNumberNote("13800138000", "本机", "2026-01-01T00:00:10Z")
        fun remote(note: String, at: String) = history.applyRemoteNumberNote(PrimaryNote("+8613800138000", note, at))
        // Against the local note's time of 00:00:10, an earlier time, the same time and an
        // unparseable time all lose, so only a strictly later time wins.
        assertFalse(remote("更早", "2026-01-01T00:00:05Z"))
        assertFalse(remote("同时", "2026-01-01T00:00:10Z"))
        assertFalse(remote("无时间", "yesterday"))
        // A number that is too short is refused even though its time is later.
        assertFalse(history.applyRemoteNumberNote(PrimaryNote("12", "坏号码", "2026-01-01T00:00:20Z")))
        // A time ten seconds after the local note replaces it, and the group then reports only the
        // new note.
        assertTrue(remote("更新", "2026-01-01T00:00:20Z"))
        assertEquals(listOf("更新"), history.groups().map { it.primaryNote })
    }

    @Test
    fun publishedGroupsArePinnedFirstThenNewest() = runBlocking {
        // The Unconfined dispatcher starts each operation in the calling thread, so the awaits
        // under runBlocking finish without another thread.
        val runtime = HistoryRuntime({ Memory() }, Dispatchers.Unconfined)
        val scope = HistoryScope("c".repeat(64))
        // The three calls are recorded one second apart, so index 2 is the newest.
        listOf("13800138000", "13900139000", "13700137000").forEachIndexed { i, phone ->
            runtime.record(scope, "cmd-$i", phone, HistoryAction.CALL, "2026-01-01T00:00:0${i}Z", "accepted").await()
        }
        fun order() = runtime.state(scope).value.groups.map { it.phoneNumber.takeLast(4) }
        // Compared by last four digits: the number recorded last comes first.
        assertEquals(listOf("7000", "9000", "8000"), order())
        runtime.setPinned(scope, "13800138000", true).await()
        assertEquals(listOf("8000", "7000", "9000"), order())
        // Pinning a number that has no group still comes back as Applied, but with false.
        assertFalse(runtime.setPinned(scope, "13600136000", true).await().let { (it as HistoryOperationResult.Applied).value })
    }

    @Test
    fun searchMatchesNumberNoteAndStatus() {
        val group = HistoryGroup(
            "+8613800138000", "老客户 Zhang",
            activities = listOf(HistoryActivity("c1", "+8613800138000", HistoryAction.CALL, "2026-01-01T00:00:00Z", "requires_confirmation")),
        )
        // Blank queries match everything. A +86 prefix, a run of digits inside the bare number, a
        // lower-case part of the note and the label shown for requires_confirmation all match.
        listOf("", "  ", "+86138", "1380013", "zhang", "等待确认").forEach { assertTrue(it, historyGroupMatches(group, it)) }
        // A different number and a different status label do not match.
        listOf("1390", "已拒绝").forEach { assertFalse(it, historyGroupMatches(group, it)) }
    }
}
