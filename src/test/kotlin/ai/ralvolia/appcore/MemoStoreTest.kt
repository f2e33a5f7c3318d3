package ai.ralvolia.appcore

import ai.ralvolia.database.MemoDao
import ai.ralvolia.database.MemoRecord
import ai.ralvolia.database.RalvoliaDatabase
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.TokenProviding
import ai.ralvolia.network.endpoints.AuthApi
import ai.ralvolia.network.endpoints.MemoApi
import ai.ralvolia.network.models.AuthResponse
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.MemosListResponse
import ai.ralvolia.network.models.TodoPriority
import ai.ralvolia.stubs.backend.BackendStandIn
import android.app.Application
import android.database.sqlite.SQLiteFullException
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The to-do store against the backend stand-in: the undo window, offline changes, a refused sync. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MemoStoreTest {
    /**
     * A new in-memory database for each test instance, closed after the test.
     */
    private val database = RalvoliaDatabase.createInMemory(ApplicationProvider.getApplicationContext())
    private var token: String? = null
    /**
     * didReceiveUnauthorized does nothing here, so a refused token stays in the field and only the
     * store's own result shows the refusal.
     */
    private val api = ApiClient(tokenProvider = object : TokenProviding {
        override val bearerToken get() = token
        override fun didReceiveUnauthorized() = Unit
    })
    private val store = MemoStore(api, database.memoDao())

    @Before
    fun signIn() = runBlocking {
        BackendStandIn.start()
        // The random address keeps each registration from colliding with accounts made by earlier
        // tests.
        val auth = api.send(AuthApi.register("memo-${UUID.randomUUID()}@example.com", "password-1"), AuthResponse.serializer())
        token = auth.token
        store.activate(auth.user.id)
    }

    @After
    fun close() = database.close()

    private fun serverMemos() = runBlocking { api.send(MemoApi.list(), MemosListResponse.serializer()).memos.orEmpty() }

    @Test
    fun aStagedDeletionHidesTheMemoUndoRestoresItAndCommitRemovesItOnTheServer() = runBlocking {
        // The priority is passed as its raw value, not as the enum.
        store.add("Buy milk", "", priority = TodoPriority.HIGH.rawValue)
        val memo = store.memos.value.single()
        assertEquals(listOf("Buy milk"), serverMemos().map { it.title })

        // Staging hides the memo locally but sends nothing, so undoDelete by id can bring back the
        // same memo, equal in every field.
        assertTrue(store.stageDelete(memo))
        assertTrue(store.memos.value.isEmpty())
        assertTrue(store.undoDelete(memo.id))
        assertEquals(listOf(memo), store.memos.value)

        assertTrue(store.stageDelete(memo))
        // Only commitDelete reaches the server, and it reports Synced once the deletion is
        // accepted.
        assertEquals(MemoStore.MutationResult.Synced, store.commitDelete(memo.id, synchronize = true))
        assertTrue(serverMemos().isEmpty())
    }

    @Test
    fun anOfflineChangeStaysPendingUntilSyncedAndARefusedPushIsRolledBack() = runBlocking {
        store.add("Call Ana", "about the trip")
        val memo = store.memos.value.single()

        // Offline, the toggle is kept as a pending change and the server still has done = false
        // until syncPending pushes it.
        assertEquals(MemoStore.MutationResult.Pending, store.toggleDone(memo, synchronize = false))
        assertTrue(store.hasPendingChanges())
        assertFalse(serverMemos().single().done)
        assertTrue(store.syncPending())
        assertTrue(serverMemos().single().done)
        assertFalse(store.hasPendingChanges())

        // With the session refused, an immediate change fails and the list shows the memo as it was.
        val done = store.memos.value.single()
        token = "revoked"
        // The push fails and the local list goes back to the value from before the toggle, so the
        // memo still shows done = true.
        assertEquals(MemoStore.MutationResult.Failed, store.toggleDone(done))
        assertTrue(store.memos.value.single().done)
    }

    @Test
    fun aToDoTheDatabaseCannotKeepIsNotListedAndTheErrorShows() = runBlocking {
        // Delegation keeps every DAO call real except upsert, which always fails as a full disk
        // would.
        val full = object : MemoDao by database.memoDao() {
            override suspend fun upsert(record: MemoRecord) = throw SQLiteFullException("database or disk is full")
        }
        // Activated for the same user as the main store, whose activeUserId is already set by
        // @Before.
        val refusing = MemoStore(api, full).apply { activate(store.activeUserId.value!!) }
        // add does not throw: the memo the database refused is left out of the list, and the
        // failure shows in lastError.
        refusing.add("Pack bags", "")
        assertTrue(refusing.memos.value.isEmpty())
        assertNotNull(refusing.lastError.value)
    }

    @Test
    fun openSectionsFollowTheMenuOrderAndLeaveOutDoneMemosAndEmptyLevels() {
        // a is LOW, b is HIGH, c is HIGH but done, and d has no priority.
        val memos = listOf(
            MemoItem("a", "Low", "", priority = TodoPriority.LOW.rawValue),
            MemoItem("b", "High", "", priority = TodoPriority.HIGH.rawValue),
            MemoItem("c", "Done high", "", done = true, priority = TodoPriority.HIGH.rawValue),
            MemoItem("d", "Unset", ""),
        )
        val sections = MemoStore.openPrioritySections(memos)
        // c is done and no open memo is MEDIUM, so exactly those two drop out, and the sections
        // keep the menu order of what remains.
        assertEquals(TodoPriority.menuOrder.filter { it != TodoPriority.MEDIUM }, sections.map { it.priority })
        // Each section holds its open memos: b under HIGH, a under LOW, and d, with no priority,
        // in the third section.
        assertEquals(listOf(listOf("b"), listOf("a"), listOf("d")), sections.map { s -> s.items.map { it.id } })
    }
}
