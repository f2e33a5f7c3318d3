package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.GoogleCalendarCallback
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.models.EmailCodeScene
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.calendar.PhoneCalendarProvider
import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs 37-43: the Schedule tab and the Calendars screen on the live environment, signed in, against
 * the backend and calendar provider stand-ins (hosted in a plain activity until MainActivity builds).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class ScheduleTest {
    private val app = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        base
    }.around(app)
    private lateinit var env: AppEnvironment

    private val backend = BackendStandIn.state
    private val email = "schedule-${System.nanoTime()}@example.com"
    private val today = LocalDate.now(ZoneId.systemDefault())

    @Before
    fun backend() {
        BackendStandIn.start()
    }

    @Test
    fun theAgendaShowsTheDayAndMarksAnItemDone() {
        val id = seedItem("Dentist")
        signInToSchedule()
        showItem("Dentist")
        app.onNodeWithContentDescription("Mark done: Dentist").performClick()
        app.waitUntil(TIMEOUT) { item(id)?.get("done")?.jsonPrimitive?.content == "true" }
    }

    @Test
    fun anItemOpensIsEditedAndDeleted() {
        val id = seedItem("Dentist")
        signInToSchedule()
        showItem("Dentist")
        app.onNodeWithText("Dentist").performClick()
        click("Edit")
        // A blank title can't be saved.
        val title = app.onAllNodes(hasSetTextAction())[0]
        title.performTextClearance()
        app.onNodeWithText("Save").assertIsNotEnabled()
        title.performTextInput("Dentist visit")
        click("Save")
        app.waitUntil(TIMEOUT) { item(id)?.get("title")?.jsonPrimitive?.content == "Dentist visit" }
        click("Delete")
        click("Ok")
        app.waitUntil(TIMEOUT) { item(id) == null }
    }

    @Test
    fun phoneCalendarsConnectAndTheirEventOpensReadOnly() {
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
        signInToSchedule()
        app.onNodeWithContentDescription("Calendars").performClick()
        click("Connect phone calendars")
        awaitText("Personal")
        click("Review")
        awaitText("1 event in the coming weeks")
        click("Turn on")
        showItem("Standup")
        app.onNodeWithText("Standup", substring = true).performClick()
        awaitText("Room 4")
        awaitText("Read only")
        // The chosen calendar's events reach the account.
        app.waitUntil(TIMEOUT) {
            account().deviceCalendar?.get("events")?.jsonArray
                ?.any { it.jsonObject["title"]?.jsonPrimitive?.content == "Standup" } == true
        }
    }

    @Test
    fun googleCalendarConnectsThroughTheBrowserAndDisconnects() {
        signInToSchedule()
        app.onNodeWithContentDescription("Calendars").performClick()
        click("Google Calendar")
        click("Connect Google Calendar")
        // The browser's part: open the consent page and follow it back into the app.
        app.waitUntil(TIMEOUT) { shadowOf(app.activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val consent = shadowOf(app.activity).nextStartedActivity.dataString!!
        deliver(browse(consent))
        awaitText("Google Calendar is connected.")
        click("Choose calendars")
        click("ralvolia")
        app.waitUntil(TIMEOUT) { "ralvolia" in account().google.selected }
        click("Back")
        click("Disconnect")
        click("Keep calendar")
        awaitText("Google Calendar is disconnected.")
        assertEquals("not_connected", account().google.status)
    }

    @Test
    fun aRefusedGoogleConsentIsReported() {
        signInToSchedule()
        app.onNodeWithContentDescription("Calendars").performClick()
        deliver("ralvolia://integrations/google-calendar?result=error&reason=denied")
        awaitText("Access to Google Calendar was denied.")
        assertTrue(account().google.status == "not_connected")
    }

    // The consent page answers with a redirect to the app's link; its target is what a browser
    // would open.
    private fun browse(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location").also { connection.disconnect() }
    }

    private fun deliver(link: String) {
        runBlocking { env.googleCalendarStore.receive(GoogleCalendarCallback.parse(link)!!) }
    }

    private fun seedItem(title: String): String = synchronized(backend) {
        val account = backend.account(email)
        account.timeZone = ZoneId.systemDefault().id
        val id = backend.newId("sch")
        account.schedule[id] = buildJsonObject {
            put("id", JsonPrimitive(id))
            put("title", JsonPrimitive(title))
            put("content", JsonPrimitive(""))
            put("date", JsonPrimitive(today.toString()))
            put("timeZone", JsonPrimitive(account.timeZone))
            put("done", JsonPrimitive(false))
            put("source", JsonPrimitive("ralvolia"))
            put("readOnly", JsonPrimitive(false))
        }
        id
    }

    private fun item(id: String) = synchronized(backend) { account().schedule[id] }

    private fun account() = synchronized(backend) { backend.accounts.getValue(email) }

    private fun signInToSchedule() {
        synchronized(backend) { backend.account(email).timeZone = ZoneId.systemDefault().id }
        AndroidKeyStoreProvider.install()
        env = AppEnvironment.live(RuntimeEnvironment.getApplication())
        runBlocking {
            env.auth.sendEmailCode(email, EmailCodeScene.Login, "en")
            env.auth.loginWithEmailCode(email, BackendStandIn.lastEmailCode(email)!!)
        }
        // The account's stores are bound to it after sign-in, before the tab is opened.
        val deadline = System.currentTimeMillis() + TIMEOUT
        while ((env.productivityStore.activeUserId.value == null || env.memoStore.activeUserId.value == null) &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        app.setContent {
            RalvoliaTheme {
                var calendars by remember { mutableStateOf(false) }
                if (calendars) {
                    CalendarsRoute(env, env.calendarSync, onBack = { calendars = false })
                } else {
                    ScheduleTabRoute(env, env.calendarSync, onOpenCalendars = { calendars = true })
                }
            }
        }
        app.waitUntil(TIMEOUT) { app.onAllNodesWithContentDescription("Calendars").fetchSemanticsNodes().isNotEmpty() }
    }

    // Opens the section holding the entry (the only section of the day) when the day opened on
    // another one.
    private fun showItem(title: String) {
        val sections = listOf("Morning", "Afternoon", "Evening", "Any time")
        app.waitUntil(TIMEOUT) { sections.any { app.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        app.waitForIdle()
        if (app.onAllNodesWithText(title, substring = true).fetchSemanticsNodes().isEmpty()) {
            sections.first { app.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
                .let { app.onAllNodesWithText(it)[0].performClick() }
        }
        awaitText(title)
    }

    private fun click(text: String) {
        awaitText(text)
        app.onAllNodesWithText(text)[0].performClick()
    }

    private fun awaitText(text: String) = app.waitUntil(TIMEOUT) {
        app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    companion object {
        private const val TIMEOUT = 10_000L
    }
}
