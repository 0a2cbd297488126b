/*
 * Checks two relay rules with fixed inputs. The first is the command gate for phone-1, which is
 * expected to admit a dial or SMS command only once, and only when it targets this phone, carries
 * an allowed number and SIM slot, has readable times, is unexpired and was issued no more than
 * five seconds ahead of the clock. The second is the process-wide outbox of deferred dial
 * acknowledgements, which must send them in order per account scope and keep any whose send fails.
 * One gate serves a whole test, so the order of the assertions matters.
 */
package cn.brisaren.call

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RelayRulesTest {
    /**
     * A fixed clock keeps the issue and expiry arithmetic exact to the second.
     */
    private val now = Instant.parse("2026-01-01T08:00:00Z")
    private val gate = CommandGate("phone-1", ReplayCache())

    /**
     * The defaults build an admissible command: issued now, expiring 60 s later, for phone-1. Each
     * case changes one field.
     */
    private fun dial(id: String, number: String = "+8613800138000", issued: Instant = now, expires: Instant = now.plusSeconds(60), target: String = "phone-1") =
        DialCommand(id, number, issued.toString(), expires.toString(), "desktop-1", target)

    private fun sms(id: String, slot: Int?) =
        SmsCommand(id, "+8613800138000", "你好", "direct_send", slot, now.toString(), now.plusSeconds(60).toString(), "desktop-1", "phone-1")

    private fun accepts(command: DialCommand) = gate.accept(command, now.toEpochMilli())

    @Test
    fun gateAdmitsEachFreshCommandForThisPhoneOnce() {
        assertTrue(accepts(dial("a")))
        assertFalse("replayed", accepts(dial("a")))
        assertFalse("another phone's", accepts(dial("b", target = "phone-2")))
        assertFalse("unsafe number", accepts(dial("c", number = "+86110")))
        // An expiry equal to the clock already counts as expired.
        assertFalse("expired", accepts(dial("d", expires = now)))
        // This case and the next pin the skew limit: issued 6 s ahead is refused, 5 s ahead is
        // admitted, so the limit is inclusive.
        assertFalse("issued beyond the clock skew", accepts(dial("e", issued = now.plusSeconds(6))))
        assertTrue("issued within the clock skew", accepts(dial("f", issued = now.plusSeconds(5))))
        assertFalse("unreadable time", gate.accept(dial("g").copy(expiresAt = "soon"), now.toEpochMilli()))
        // Commands turned away before the replay check leave their ids unused.
        assertTrue(accepts(dial("b")))
        // The SIM slot is checked before the replay cache, so the same id "h" is still free for
        // the next, valid command.
        assertFalse("bad SIM slot", gate.accept(sms("h", slot = 4), now.toEpochMilli()))
        assertTrue(gate.accept(sms("h", slot = 1), now.toEpochMilli()))
        // The admitted commands are a, f, b and h.
        assertEquals(4, gate.acceptedCount)
    }

    @Test
    fun deferredAcksGoOutInOrderPerAccountAndStayOnAFailedSend() {
        // The outbox is a process-wide object, so it is emptied first.
        ProcessDialAckOutbox.clearForTests()
        val scopeA = "a".repeat(64)
        val scopeB = "b".repeat(64)
        listOf("1" to scopeA, "2" to scopeB, "3" to scopeA).forEach { (id, scope) ->
            ProcessDialAckOutbox.offer(DeferredDialAck(id, "ack-$id", scope, "conn-1"))
        }
        val sent = mutableListOf<String>()
        // The sender fails on ack-1 and flush reports false. Nothing after it in scope A goes out,
        // and ack-1 stays queued.
        assertFalse(ProcessDialAckOutbox.flush(HistoryConnectionToken(scopeA, 2, "conn-2")) { sent += it; false })
        // On a new connection ack-1 is retried before ack-3. Ack-2 is skipped because it belongs
        // to scope B.
        assertTrue(ProcessDialAckOutbox.flush(HistoryConnectionToken(scopeA, 3, "conn-3")) { sent += it; true })
        assertEquals(listOf("ack-1", "ack-1", "ack-3"), sent)
        assertTrue(ProcessDialAckOutbox.flush(HistoryConnectionToken(scopeA, 4, "conn-4")) { sent += it; true })
        // Sent acks are removed, so scope A has nothing left.
        assertEquals(3, sent.size)
        // Only a scope-B token releases ack-2.
        assertTrue(ProcessDialAckOutbox.flush(HistoryConnectionToken(scopeB, 5, "conn-5")) { sent += it; true })
        assertEquals("ack-2", sent.last())
    }
}
