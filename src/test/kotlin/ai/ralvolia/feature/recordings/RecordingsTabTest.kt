package ai.ralvolia.feature.recordings

import ai.ralvolia.SignedInShell
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.backend.TokenSession
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The Recordings tab (the shell's first tab) against the backend stand-in's recordings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RecordingsTabTest {
    private val app = SignedInShell()
    /**
     * Exposed as a JUnit rule so the shell's whole chain runs around each test; the compose rule
     * taken from it next gives the activity, the main clock and the node queries.
     */
    @get:Rule val rules = app.rules
    private val rule = app.rule
    /**
     * A getter, so the activity is read when used, after the rule has launched it, and not while
     * the class is being constructed.
     */
    private val context get() = rule.activity

    /** Processing stages finish at once. */
    @Before fun instantStages() { BackendStandIn.stageMillis = 0 }
    @After fun timedStages() { BackendStandIn.stageMillis = 3_000 }

    /** A recording as the recorder uploads it; returns its id. */
    private fun seed(title: String) = BackendStandIn.seedRecording(app.email, title)

    /**
     * Signs in, then comes back to the library once every store is the account's: the tab's first
     * load can finish before the recording store's activation reads its (empty) cache over it.
     */
    private fun signIn() {
        app.signIn()
        app.openTab("Todo")
        app.openTab("Recordings")
    }

    /** A recordings row: its text is folded into one spoken summary that names the title. */
    private fun row(title: String) = app.described(title)

    @Test
    fun showsTheLibraryWithAnUploadStillComingFromTheDevice() {
        seed("Weekly sync")
        seed("Client call")
        // 500 of 1_000 bytes is the 50% awaited below; the returned id is passed again later so
        // the second report updates this upload and adds no second row.
        val upload = BackendStandIn.reportDeviceUpload(app.email, "Walk notes", receivedBytes = 500, totalBytes = 1_000)
        signIn()
        row("Weekly sync")
        row("Client call")
        // A row names what its summary extracted.
        app.awaitDescription(", To-Do, ")
        // The upload's row tells its progress, and follows the device without a refresh as the
        // tab's clock (the composition's) moves on.
        row("Walk notes")
        app.awaitDescription(app.string(R.string.recordings_list_device_upload_uploading, "50%"))
        // 700 of 1_000 bytes gives the 70% the row must reach.
        BackendStandIn.reportDeviceUpload(app.email, "Walk notes", receivedBytes = 700, totalBytes = 1_000, uploadId = upload)
        val moved = app.string(R.string.recordings_list_device_upload_uploading, "70%")
        app.await {
            // Each poll moves the composition clock by one second, letting the tab's clock-driven
            // update pick up the new progress.
            rule.mainClock.advanceTimeBy(1_000)
            // substring is needed because a row's description is a longer summary that contains
            // the progress text.
            rule.onAllNodesWithContentDescription(moved, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun searchNarrowsTheListAndAMissShowsNoResults() {
        seed("Weekly sync")
        seed("Client call")
        signIn()
        row("Client call")
        app.clickDescription(app.string(R.string.recordings_list_search_open))
        // The search field is found as the screen's single node that accepts text input; onNode
        // fails if more than one matches.
        rule.onNode(hasSetTextAction()).performTextInput("weekly")
        // Filtering finishes after typing, so the test waits for the other title to go away
        // instead of asserting at once.
        app.await { rule.onAllNodesWithContentDescription("Client call", substring = true).fetchSemanticsNodes().isEmpty() }
        row("Weekly sync")
        // This text is typed after "weekly", so the query matches no title and the empty-results
        // message has to appear.
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        app.awaitText(app.string(R.string.recordings_list_search_no_results))
    }

    @Test
    fun createsAGroupMovesARecordingIntoItAndDeletesTheGroup() {
        val id = seed("Client call")
        seed("Weekly sync")
        signIn()
        row("Client call")
        app.click(app.string(R.string.recordings_list_tab_groups))
        // An empty name never reaches the backend.
        app.click(app.string(R.string.recordings_list_add_group))
        assertTrue(app.account().groups.isEmpty())
        rule.onNode(hasSetTextAction()).performTextInput("Clients")
        app.click(app.string(R.string.recordings_list_add_group))
        // Creation goes through the backend, so the test waits until exactly one group named
        // Clients exists.
        app.await { app.account().groups.values.toList() == listOf("Clients") }
        // single() fails the test if more than one group was created.
        val groupId = app.account().groups.keys.single()
        app.click(app.string(R.string.recordings_list_tab_groups))

        // A long press opens the row's actions, and the group's name is offered among them.
        row("Client call").performTouchInput { longClick() }
        app.clickAction("Clients")
        app.await { synchronized(app.backend) { app.account().recordings.getValue(id).groupId } == groupId }

        // Picking the group shows only its recording.
        app.click(app.string(R.string.recordings_list_tab_groups))
        app.click("Clients")
        app.await { rule.onAllNodesWithContentDescription("Weekly sync", substring = true).fetchSemanticsNodes().isEmpty() }
        row("Client call")

        app.click(app.string(R.string.recordings_list_tab_groups))
        // The delete control's description includes the group's name, so this targets the Clients
        // group.
        app.clickDescription(app.string(R.string.recordings_list_group_delete_accessibility, "Clients"))
        app.click(app.string(R.string.recordings_list_group_delete_confirm))
        app.await { app.account().groups.isEmpty() }
        // With the group deleted, the recording that the group selection had hidden is listed
        // again.
        row("Weekly sync")
    }

    @Test
    fun deletesARecordingAfterConfirming() {
        val id = seed("Old memo")
        signIn()
        row("Old memo").performTouchInput { longClick() }
        app.clickAction(app.string(R.string.recordings_list_delete_action))
        // Cancel keeps it.
        app.click(app.string(R.string.recordings_list_delete_cancel))
        assertTrue(id in app.account().recordings)
        row("Old memo").performTouchInput { longClick() }
        app.clickAction(app.string(R.string.recordings_list_delete_action))
        app.click(app.string(R.string.recordings_list_delete_confirm))
        // First the backend deletion, then the row leaving the list; both finish after the click.
        app.await { id !in app.account().recordings }
        app.await { rule.onAllNodesWithContentDescription("Old memo", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun exportsChosenRecordingsAsAZipAndSharesIt() {
        seed("Board meeting")
        signIn()
        row("Board meeting")
        app.clickDescription(app.string(R.string.recordings_list_more_actions))
        // From here the flow opens the export screen, picks the recording, creates the export,
        // continues past the risk notice, downloads it and shares it.
        app.click(app.string(R.string.recordings_list_export_action))
        app.awaitText(app.string(R.string.recordings_export_title))
        app.click("Board meeting")
        app.click(app.string(R.string.recordings_export_create))
        app.click(app.string(R.string.recordings_export_risk_continue))
        app.click(app.string(R.string.recordings_export_download))
        app.click(app.string(R.string.recordings_export_share))

        // nextStartedActivity takes the intent the activity started; the share goes out as a
        // chooser that wraps the send intent.
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream URI must come from the provider whose authority is the package name plus
        // ".recordings.fileprovider".
        assertEquals("${context.packageName}.recordings.fileprovider", uri.authority)
        // The shared file is the ZIP downloaded into noBackupFilesDir/exports, with the recording in it.
        val file = java.io.File(context.noBackupFilesDir, "exports").listFiles()!!.single()
        assertEquals(file.name, uri.lastPathSegment)
        // Only the archive's first entry is read; its name must begin with the recording's title.
        val zip = file.inputStream().use { java.util.zip.ZipInputStream(it).nextEntry }
        assertTrue(zip!!.name.startsWith("Board meeting"))
        assertFalse(app.account().exports.isEmpty())
    }

    @Test
    fun anExportNeedsARecentSignIn() {
        seed("Board meeting")
        signIn()
        row("Board meeting")
        // The session is two days old by now.
        synchronized(app.backend) {
            // The session is the only token whose account has this email; the lookup fails if
            // there are none or several.
            val token = app.backend.tokens.entries.single { it.value.account.email == app.email }.key
            app.backend.tokens[token] = TokenSession(app.account(), java.time.Instant.now().minusSeconds(2 * 86_400))
        }
        app.clickDescription(app.string(R.string.recordings_list_more_actions))
        app.click(app.string(R.string.recordings_list_export_action))
        app.click("Board meeting")
        app.click(app.string(R.string.recordings_export_create))
        app.click(app.string(R.string.recordings_export_risk_continue))
        app.awaitText(app.string(R.string.recordings_export_recent_auth_title))
        assertTrue(app.account().exports.isEmpty())
    }

    companion object {
        /**
         * Runs once, before any test in the class creates the shell.
         */
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreProvider.install()
    }
}
