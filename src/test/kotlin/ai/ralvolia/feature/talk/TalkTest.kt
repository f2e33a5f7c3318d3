/*
 * Exercises AI Talk, opened from the shell's dock, with both typed and recorded input. Results are
 * checked in the app's stores, on screen, and in the account held by app.backend, which is only
 * read inside synchronized(app.backend). send opens the typing field, fills the first editable
 * node and presses send. speak grants the microphone, opens Talk, waits for the listening state
 * and presses Done. options picks an entry from Talk's options menu. Recording is routed through
 * MicrophoneShadow, and PhoneNetwork switches the connection when a test needs to work offline.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.SignedInShell
import ai.ralvolia.network.endpoints.MemoApi
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.MemosSyncResponse
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.backend.str
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import ai.ralvolia.stubs.microphone.MicrophoneShadow
import ai.ralvolia.stubs.network.PhoneNetwork
import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** AI Talk opened from the shell's dock, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [MicrophoneShadow::class])
class TalkTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules

    private fun openTalk() = app.clickDescription(app.string(R.string.talk_dock_accessibility))

    private fun send(text: String) {
        app.clickAction(app.string(R.string.talk_type))
        // The editable field appears only after Type is pressed. This wait keeps the index-0
        // lookup below from failing on an empty collection.
        app.await { app.rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        app.rule.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        app.clickAction(app.string(R.string.talk_send))
    }

    /**
     * entry is a string resource id; the menu item is clicked by its resolved text.
     */
    private fun options(entry: Int) {
        app.clickDescription(app.string(R.string.talk_options))
        app.clickAction(app.string(entry))
    }

    @Test
    fun typedToDoIsReviewedSavedAndShownInTheTodoTab() {
        app.signIn()
        openTalk()
        send("Buy oat milk")
        // Add confirms the reviewed draft. The memo then has to show up in memoStore, on screen
        // and on the account.
        app.clickAction(app.string(R.string.talk_add))
        app.await { app.environment.memoStore.memos.value.any { it.title == "Buy oat milk" } }
        app.awaitText("Buy oat milk")
        // The account's memo records are read with str("title") while holding the backend lock.
        assertTrue(synchronized(app.backend) { app.account().memos.any { it.str("title") == "Buy oat milk" } })
    }

    /** Talk starts listening as it opens; Done stops the recording and sends the clip (heard as a to-do). */
    private fun speak() {
        shadowOf(app.rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openTalk()
        app.awaitDescription(app.string(R.string.talk_listening))
        // Lets 150 ms of wall-clock time pass while listening, before Done is pressed.
        Thread.sleep(150)
        app.clickAction(app.string(R.string.talk_done))
    }

    @Test
    fun spokenToDoIsHeardReviewedAndSaved() {
        app.signIn()
        speak()
        app.clickAction(app.string(R.string.talk_add))
        // Only the title's prefix is checked, because the rest of the heard title varies.
        app.await { synchronized(app.backend) { app.account().memos.any { it.str("title").orEmpty().startsWith("Voice note of") } } }
    }

    @Test
    fun spokenNoteReviewedAsASparkIsSavedAsAnIdea() {
        app.signIn()
        speak()
        // The category button's description is the category label and the current kind joined by a
        // space. This targets the button while it still reads to-do.
        app.clickDescription(app.string(R.string.talk_category) + " " + app.string(R.string.talk_kind_todo))
        app.clickAction(app.string(R.string.talk_kind_spark))
        app.clickAction(app.string(R.string.talk_add))
        app.await { synchronized(app.backend) { app.account().ideas.any { it.str("title").orEmpty().startsWith("Voice note of") } } }
        // Switching the kind to Spark must keep the clip out of the to-do list entirely.
        assertTrue(synchronized(app.backend) { app.account().memos.isEmpty() })
    }

    @Test
    fun ideaTypedOfflineAsASparkIsSavedAndSyncedOnceOnline() {
        app.signIn()
        openTalk()
        // The kind is chosen before the network goes down and before any text is typed.
        options(R.string.talk_kind_spark)
        // Offline, the typed text becomes a draft of the chosen sort, saved by the app's own stores.
        PhoneNetwork.down()
        send("Rope bridge over the creek")
        app.clickAction(app.string(R.string.talk_add))
        // While offline, the idea first has to land in ideaStore and on screen. The server account
        // only receives it after PhoneNetwork.up().
        app.await { app.environment.ideaStore.ideas.value.any { it.title == "Rope bridge over the creek" } }
        app.awaitText("Rope bridge over the creek")
        PhoneNetwork.up()
        app.await { synchronized(app.backend) { app.account().ideas.any { it.str("title") == "Rope bridge over the creek" } } }
    }

    @Test
    fun typedAppointmentBecomesAScheduleItem() {
        app.signIn()
        openTalk()
        send("Dentist tomorrow 15:30")
        app.clickAction(app.string(R.string.talk_add))
        // The sentence is sent as is and must come back as the title of a schedule entry. schedule
        // is a map, so its values are searched.
        app.await { synchronized(app.backend) { app.account().schedule.values.any { it.str("title") == "Dentist tomorrow 15:30" } } }
    }

    @Test
    fun questionIsAnsweredFromTheRecordingsAndItsSourceOpens() {
        app.signIn()
        // Seeds one recording titled Dentist visit for this account before Talk opens, so the
        // answer reports exactly one match.
        BackendStandIn.seedRecording(app.email, "Dentist visit")
        openTalk()
        send("When is the dentist visit?")
        app.awaitText(app.string(R.string.talk_ask_from_records))
        app.awaitText("Found 1 matching record(s)", substring = true)
        app.clickAction("Dentist visit")
        // Tapping the source closes the answer view. The recording's title is then expected on the
        // screen that opens.
        app.await { app.rule.onAllNodesWithText(app.string(R.string.talk_ask_from_records)).fetchSemanticsNodes().isEmpty() }
        app.awaitText("Dentist visit")
    }

    @Test
    fun pastQuestionOpensAndIsDeleted() {
        app.signIn()
        openTalk()
        send("Where are my keys?")
        // With nothing seeded, the answer reports no match, but the question is still kept among
        // the past questions.
        app.awaitText("Nothing in your records matches", substring = true)
        options(R.string.talk_past_questions)
        app.click("Where are my keys?")
        app.awaitDescription(app.string(R.string.talk_ask_you_asked, "Where are my keys?"))
        // Leaves the answer through the on-screen back button, then opens the same question again
        // to try system back.
        app.clickDescription(app.string(ai.ralvolia.designsystem.R.string.common_back))
        // System back closes the open answer, then the list, and leaves Talk open.
        app.click("Where are my keys?")
        app.awaitDescription(app.string(R.string.talk_ask_you_asked, "Where are my keys?"))
        // The back dispatcher is driven on the UI thread through runOnUiThread.
        app.rule.runOnUiThread { app.rule.activity.onBackPressedDispatcher.onBackPressed() }
        // A left swipe on the row described by talk_ask_delete removes the question, both from the
        // list and from the account's asks.
        app.described(app.string(R.string.talk_ask_delete)).performTouchInput { swipeLeft() }
        app.awaitText(app.string(R.string.talk_ask_history_empty))
        assertTrue(synchronized(app.backend) { app.account().asks.isEmpty() })
        // A second system back closes the now empty list. Talk's options button then shows that
        // Talk itself is still open.
        app.rule.runOnUiThread { app.rule.activity.onBackPressedDispatcher.onBackPressed() }
        app.awaitDescription(app.string(R.string.talk_options))
    }

    @Test
    fun foundToDoIsEditedAndSaved() {
        app.signIn()
        // Puts one to-do on the server before Talk opens, so find-and-edit has something to list.
        app.send(MemoApi.sync(listOf(MemoItem("m1", "Water plants", ""))), MemosSyncResponse.serializer())
        openTalk()
        options(R.string.talk_find_and_edit)
        app.clickAction("Water plants")
        app.awaitText(app.string(R.string.talk_editing_selected))
        // performTextReplacement replaces the field's whole text in one step.
        app.rule.onNode(hasSetTextAction() and hasText("Water plants")).performTextReplacement("Water the ferns")
        app.clickAction(app.string(R.string.talk_save_changes))
        app.await { synchronized(app.backend) { app.account().memos.any { it.str("title") == "Water the ferns" } } }
    }

    @Test
    fun refusedMicrophoneTurnsTalkToTyping() {
        app.signIn()
        openTalk()
        val activity = app.rule.activity
        // Opening Talk requests the microphone. The test waits for that request, then answers it
        // as denied.
        app.await { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        // The denial is fed back with the request's own code and permission list, so the app
        // matches it to its request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        app.awaitText(app.string(R.string.talk_error_microphone_off))
        // After the refusal an editable field appears, because typing takes over from the
        // microphone.
        app.await { app.rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun blankMessageCannotBeSent() {
        app.signIn()
        openTalk()
        app.clickAction(app.string(R.string.talk_type))
        app.await { app.rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Three spaces count as blank. Send stays disabled, and the account gets no voice preview.
        app.rule.onAllNodes(hasSetTextAction())[0].performTextInput("   ")
        app.rule.onNode(hasText(app.string(R.string.talk_send)) and hasClickAction()).assertIsNotEnabled()
        assertTrue(synchronized(app.backend) { app.account().voicePreviews.isEmpty() })
    }

    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreProvider.install()
    }
}
