package cn.brisaren.call

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidHistoryPersistenceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val scopeA = "a".repeat(64)
    private val scopeB = "b".repeat(64)

    init {
        cn.brisaren.device.AndroidKeyStoreStandIn.install()
    }

    @Test
    fun historyIsStoredSealedAndReadBack() {
        val persistence = AndroidHistoryPersistence(context, scopeA)
        persistence.write("""{"groups":[]}""")
        val stored = context.getSharedPreferences(scopedHistoryPreferenceName(scopeA), Context.MODE_PRIVATE).getString("history", null)!!
        assertTrue(stored, "groups" !in stored)
        assertEquals(HistoryStorageRead.Loaded("""{"groups":[]}"""), persistence.readResult())
    }

    @Test
    fun dataThatDoesNotOpenIsCorruptAndMissingDataIsEmpty() {
        val persistence = AndroidHistoryPersistence(context, scopeA)
        assertEquals(HistoryStorageRead.Empty, persistence.readResult())
        context.getSharedPreferences(scopedHistoryPreferenceName(scopeA), Context.MODE_PRIVATE).edit()
            .putString("history", "AAAAAAAAAAAAAAAA:AAAAAAAAAAAAAAAAAAAAAAAA").commit()
        val read = persistence.readResult()
        assertTrue(read.toString(), read is HistoryStorageRead.Corrupt)
        assertEquals(HistoryFailureKind.CORRUPT, (read as HistoryStorageRead.Corrupt).failure.kind)
    }

    @Test
    fun legacyHistoryGoesToTheFirstScopeOnly() {
        AndroidHistoryPersistence(context, scopeA).write("legacy")
        val sealed = context.getSharedPreferences(scopedHistoryPreferenceName(scopeA), Context.MODE_PRIVATE).getString("history", null)
        context.getSharedPreferences(scopedHistoryPreferenceName(scopeA), Context.MODE_PRIVATE).edit().clear().commit()
        context.getSharedPreferences("brisaren-local-history", Context.MODE_PRIVATE).edit().putString("history", sealed).commit()
        assertEquals("legacy", AndroidHistoryPersistence(context, scopeB).read())
        assertEquals(null, AndroidHistoryPersistence(context, scopeA).read())
        assertEquals("legacy", AndroidHistoryPersistence(context, scopeB).read())
    }
}
