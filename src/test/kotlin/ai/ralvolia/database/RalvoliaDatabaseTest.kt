/*
 * Opens RalvoliaDatabase in memory under Robolectric and drives two of its accessors, the memo DAO
 * and the key-value store. Each test instance builds its own database in a field initializer, and
 * close() releases it after every test, so no rows carry over between tests. The memo test checks
 * that rows are scoped by owner, that deleted rows stay out of visible() while all() still returns
 * them, and which rows deleteClean keeps.
 */
package ai.ralvolia.database

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The real Room database, opened in memory: its schema validates and the DAOs round-trip rows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RalvoliaDatabaseTest {
    /**
     * Built per test instance, because JUnit creates a new instance for each test method.
     */
    private val database = RalvoliaDatabase.createInMemory(ApplicationProvider.getApplicationContext())

    @After
    fun close() = database.close()

    @Test
    fun memosRoundTripPerOwnerAndTombstonesStayOutOfTheVisibleList() = runBlocking {
        val memos = database.memoDao()
        val memo = MemoRecord("alice", "local-1", title = "Buy milk", content = "2 l", date = "2025-01-02",
            priority = 2, dirty = true, updatedAt = "2025-01-02T03:04:05Z")
        memos.upsert(memo)
        // The same local id under another owner does not replace the first row, so owner and local
        // id together identify a row.
        memos.upsert(MemoRecord("bob", "local-1", title = "Other", content = ""))
        assertEquals(listOf(memo), memos.visible("alice"))

        val edited = memo.copy(title = "Buy oat milk", done = true, dirty = false, serverId = "m-9")
        // The edited copy replaces the row with the same owner and local id instead of adding one.
        // The deleted row is counted by all() but kept out of visible().
        memos.upsertAll(listOf(edited, MemoRecord("alice", "local-2", title = "Gone", content = "", deleted = true)))
        assertEquals(listOf(edited), memos.visible("alice"))
        assertEquals(2, memos.all("alice").size)

        // The edited row, saved with dirty = false, is removed while local-2 stays, and the other
        // owner's rows are untouched.
        memos.deleteClean("alice")
        assertEquals(listOf("local-2"), memos.all("alice").map { it.localId })
        assertEquals(1, memos.all("bob").size)
    }

    @Test
    fun keyValueStoreSetsReadsAndClearsKeys() = runBlocking {
        val store = database.keyValueStore()
        assertNull(store.string(KeyValueStore.Key.SERVICE_BASE_URL))

        store.set(KeyValueStore.Key.SERVICE_BASE_URL, "https://staging.example.org")
        // A second set on the same key overwrites the first.
        store.set(KeyValueStore.Key.SERVICE_BASE_URL, "https://other.example.org")
        store.setBool(KeyValueStore.Key.DEVELOPER_MODE, true)
        assertEquals("https://other.example.org", store.string(KeyValueStore.Key.SERVICE_BASE_URL))
        assertTrue(store.bool(KeyValueStore.Key.DEVELOPER_MODE))

        // Setting null clears the key. bool on a key that was never set reads false.
        store.set(KeyValueStore.Key.SERVICE_BASE_URL, null)
        assertNull(store.string(KeyValueStore.Key.SERVICE_BASE_URL))
        assertFalse(store.bool(KeyValueStore.Key.REMEMBERED_EMAIL))
    }
}
