package ai.ralvolia.appcore

import ai.ralvolia.database.RalvoliaDatabase
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.TokenProviding
import ai.ralvolia.network.endpoints.AuthApi
import ai.ralvolia.network.endpoints.IdeaApi
import ai.ralvolia.network.models.AuthResponse
import ai.ralvolia.network.models.IdeasListResponse
import ai.ralvolia.network.models.VoiceIdea
import ai.ralvolia.stubs.backend.BackendStandIn
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The idea store against the backend stand-in: reviewed voice ideas, edits and deletions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IdeaStoreTest {
    private val database = RalvoliaDatabase.createInMemory(ApplicationProvider.getApplicationContext())
    private var token: String? = null
    /**
     * The provider reads the field on every request, so assigning token changes the next call.
     * Unauthorized replies are ignored here and never clear it.
     */
    private val api = ApiClient(tokenProvider = object : TokenProviding {
        override val bearerToken get() = token
        override fun didReceiveUnauthorized() = Unit
    })
    private val store = IdeaStore(api, database.ideaDao())

    @Before
    fun signIn() = runBlocking {
        BackendStandIn.start()
        // A random address each time, so registering never meets an account made by an earlier
        // test.
        val auth = api.send(AuthApi.register("idea-${UUID.randomUUID()}@example.com", "password-1"), AuthResponse.serializer())
        token = auth.token
        // The store must know its owner before any mutation.
        store.activate(auth.user.id)
    }

    @After
    fun close() = database.close()

    /**
     * A list field the server leaves out counts as no ideas.
     */
    private fun serverIdeas() = runBlocking { api.send(IdeaApi.list(), IdeasListResponse.serializer()).ideas.orEmpty() }

    @Test
    fun reviewedVoiceIdeasAreSavedWithBlankOnesDroppedAndAnEmptyFieldFilled() = runBlocking {
        // The second idea is only whitespace and is dropped, while the first keeps its title but
        // has empty content.
        val result = store.appendVoiceIdeas(listOf(VoiceIdea(title = "Bridge of rope", content = ""), VoiceIdea(title = " ", content = " ")))
        assertEquals(IdeaStore.MutationResult.Synced, result)
        val idea = store.ideas.value.single()
        // The empty content is filled with the title, giving both fields "Bridge of rope".
        assertEquals("Bridge of rope" to "Bridge of rope", idea.title to idea.content)
        assertEquals(listOf("Bridge of rope"), serverIdeas().map { it.title })
    }

    @Test
    fun anEditThatBlanksTheIdeaIsRefusedAndOfflineEditsAndDeletionsSyncLater() = runBlocking {
        store.appendVoiceIdeas(listOf(VoiceIdea(title = "Garden", content = "plant herbs")))
        val idea = store.ideas.value.single()

        // Blanking both fields returns Failed.
        assertEquals(IdeaStore.MutationResult.Failed, store.update(idea.copy(title = " ", content = "")))
        // With synchronize = false the change is kept locally as Pending, so the server still
        // lists "Garden".
        assertEquals(IdeaStore.MutationResult.Pending, store.update(idea.copy(title = "Balcony garden"), synchronize = false))
        assertEquals(listOf("Garden"), serverIdeas().map { it.title })
        // syncPending pushes the queued edit and returns true once it is accepted.
        assertTrue(store.syncPending())
        assertEquals(listOf("Balcony garden"), serverIdeas().map { it.title })

        // An offline delete removes the idea from the local list at once, and the server copy goes
        // only when syncPending runs.
        assertEquals(IdeaStore.MutationResult.Pending, store.delete(store.ideas.value.single(), synchronize = false))
        assertTrue(store.ideas.value.isEmpty())
        assertTrue(store.syncPending())
        assertTrue(serverIdeas().isEmpty())
    }
}
