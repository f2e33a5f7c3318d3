package ai.ralvolia.feature.schedule

import ai.ralvolia.SignedInShell
import ai.ralvolia.GoogleCalendarCallbackActivity
import ai.ralvolia.MainActivity
import ai.ralvolia.stubs.calendar.PhoneCalendarProvider
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Schedule tab and the Calendars screen of the app's shell, signed in, against the
 * backend and calendar provider stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScheduleTest {
    private val app = SignedInShell()
    @get:Rule val rules = app.rules

    private val backend = app.backend
    /**
     * The system zone matches the one seedItem and openSchedule give the account, so "today" is
     * the same date for the seeded items and the agenda.
     */
    private val today = LocalDate.now(ZoneId.systemDefault())

    @Test
    fun theAgendaShowsTheDayAndMarksAnItemDoneButNotAReadOnlyOne() {
        val id = seedItem("Dentist")
        // A Google item is stored as read-only.
        seedItem("Team sync", source = "google")
        openSchedule()
        showItem("Dentist")
        app.clickDescription("Mark done: Dentist")
        app.await { item(id)?.get("done")?.jsonPrimitive?.content == "true" }
        // A Google item offers no done control, in the agenda or on its page.
        assertEquals(0, app.rule.onAllNodesWithContentDescription("Mark done: Team sync").fetchSemanticsNodes().size)
        app.click("Team sync")
        app.awaitText("Read only")
        assertEquals(0, app.rule.onAllNodesWithText("Mark done").fetchSemanticsNodes().size)
    }

    @Test
    fun anItemOpensIsEditedAndDeleted() {
        val id = seedItem("Dentist")
        openSchedule()
        showItem("Dentist")
        app.click("Dentist")
        app.click("Edit")
        // A blank title can't be saved.
        val title = app.rule.onAllNodes(hasSetTextAction())[0]
        title.performTextClearance()
        app.rule.onNodeWithText("Save").assertIsNotEnabled()
        title.performTextInput("Dentist visit")
        app.click("Save")
        app.await { item(id)?.get("title")?.jsonPrimitive?.content == "Dentist visit" }
        app.click("Delete")
        app.click("Ok")
        app.await { item(id) == null }
    }

    @Test
    fun phoneCalendarsConnectAndTheirEventOpensReadOnly() {
        // Only this test installs the provider and grants calendar permission.
        PhoneCalendarProvider.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val calendar = resolver.insert(
            Calendars.CONTENT_URI,
            ContentValues().apply {
                put(Calendars.CALENDAR_DISPLAY_NAME, "Personal")
                put(Calendars.ACCOUNT_NAME, "ada@example.com")
                put(Calendars.IS_PRIMARY, 1)
            },
        )!!.lastPathSegment!!.toLong()
        // The event runs from 9:00 today in the phone's zone for 1800 seconds, which is 30
        // minutes.
        val start = today.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant()
        resolver.insert(
            Events.CONTENT_URI,
            ContentValues().apply {
                put(Events.CALENDAR_ID, calendar)
                put(Events.TITLE, "Standup")
                put(Events.EVENT_LOCATION, "Room 4")
                put(Events.DTSTART, start.toEpochMilli())
                put(Events.DTEND, start.plusSeconds(1800).toEpochMilli())
            },
        )
        openSchedule()
        app.clickDescription("Calendars")
        app.click("Connect phone calendars")
        app.awaitText("Personal", substring = true)
        app.click("Review")
        // Standup is the only event inserted, so the review counts one.
        app.awaitText("1 event in the coming weeks", substring = true)
        app.click("Turn on")
        showItem("Standup")
        // The title can match more than one node, so the first is clicked.
        app.rule.onAllNodesWithText("Standup", substring = true)[0].performClick()
        app.awaitText("Room 4", substring = true)
        app.awaitText("Read only", substring = true)
        // The chosen calendar's events reach the account.
        app.await {
            // The field is nullable all along the chain, so the result is compared with true.
            account().deviceCalendar?.get("events")?.jsonArray
                ?.any { it.jsonObject["title"]?.jsonPrimitive?.content == "Standup" } == true
        }
    }

    @Test
    fun googleCalendarConnectsThroughTheBrowserAndDisconnects() {
        seedItem("Team sync", source = "google")
        openSchedule()
        app.clickDescription("Calendars")
        app.click("Google Calendar")
        app.click("Connect Google Calendar")
        // The browser's part: open the consent page and follow it back into the app.
        app.await { shadowOf(app.rule.activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val consent = shadowOf(app.rule.activity).nextStartedActivity.dataString!!
        deliver(browse(consent))
        app.awaitText("Google Calendar is connected.", substring = true)
        // The single seeded Google item is the one read-only item counted.
        app.awaitText("1 read-only items", substring = true)
        app.click("Choose calendars")
        app.click("ralvolia")
        app.await { "ralvolia" in account().google.selected }
        app.click("Back")
        app.click("Disconnect")
        app.click("Keep calendar")
        app.awaitText("Google Calendar is disconnected.", substring = true)
        assertEquals("not_connected", account().google.status)
    }

    @Test
    fun aRefusedGoogleConsentIsReported() {
        openSchedule()
        app.clickDescription("Calendars")
        // The error link goes straight to the callback activity, with no browser step.
        deliver("ralvolia://integrations/google-calendar?result=error&reason=denied")
        app.awaitText("Access to Google Calendar was denied.", substring = true)
        assertEquals("not_connected", account().google.status)
    }

    // The consent page answers with a redirect to the app's link; its target is what a browser
    // would open.
    private fun browse(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header of the consent page's own answer is
        // what comes back.
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location").also { connection.disconnect() }
    }

    /** The browser hands the link back to the app's callback activity, which reopens MainActivity. */
    private fun deliver(link: String) {
        // create() runs only onCreate; the callback must then start MainActivity, which the
        // assertion checks.
        Robolectric.buildActivity(GoogleCalendarCallbackActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).create()
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }

    private fun seedItem(title: String, source: String = "ralvolia"): String = synchronized(backend) {
        val account = account()
        account.timeZone = ZoneId.systemDefault().id
        val id = backend.newId("sch")
        account.schedule[id] = buildJsonObject {
            put("id", JsonPrimitive(id))
            put("title", JsonPrimitive(title))
            put("content", JsonPrimitive(""))
            put("date", JsonPrimitive(today.toString()))
            put("timeZone", JsonPrimitive(account.timeZone))
            put("done", JsonPrimitive(false))
            put("source", JsonPrimitive(source))
            // Only Google items are read-only, matching the controls the agenda withholds.
            put("readOnly", JsonPrimitive(source == "google"))
        }
        id
    }

    /**
     * Returns null once the item has been deleted.
     */
    private fun item(id: String) = synchronized(backend) { account().schedule[id] }

    private fun account() = app.account()

    /** Signs in (the account keeps the phone's time zone) and opens the Schedule tab. */
    private fun openSchedule() {
        // The zone is set before sign-in, so the tab loads the account already in the phone's
        // zone.
        synchronized(backend) { account().timeZone = ZoneId.systemDefault().id }
        app.signIn()
        app.openTab("Schedule")
        // The Calendars control showing up marks the tab as open.
        app.awaitDescription("Calendars")
    }

    // Opens the section holding the entry (the only section of the day) when the day opened on
    // another one.
    private fun showItem(title: String) {
        val sections = listOf("Morning", "Afternoon", "Evening", "Any time")
        // Waits until at least one section heading has rendered before looking for the title.
        app.await { sections.any { app.rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        if (app.rule.onAllNodesWithText(title, substring = true).fetchSemanticsNodes().isEmpty()) {
            app.click(sections.first { app.rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
        }
        app.awaitText(title, substring = true)
    }

    companion object {
        /**
         * Runs once, before any test in the class creates the shell.
         */
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreProvider.install()
    }
}
