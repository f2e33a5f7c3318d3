/*
 * Tests DeviceCalendarStore with the app's own CalendarContractReader and SharedPreferences
 * selection, over a stub calendar provider installed into Robolectric. The clock is fixed at
 * 2026-03-04T08:00Z in UTC. A store is used in order: activate for a user, beginEditing to read
 * access and the calendars to choose from, toggle and preview, applySelection to save the choice
 * and load events, and refresh to read again and report errors. Calendar permission is granted or
 * denied through Robolectric's shadow application between these steps.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.platform.CalendarContractReader
import ai.ralvolia.appcore.platform.SharedPreferencesCalendarSelection
import ai.ralvolia.stubs.calendar.PhoneCalendarProvider
import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.test.core.app.ApplicationProvider
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Phone calendars through the app's own reader and store, on the calendar provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceCalendarStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val now = Instant.parse("2026-03-04T08:00:00Z")
    private val zone = ZoneOffset.UTC
    /**
     * The stub provider is installed while fields initialize, before the store is built and before
     * any row is inserted.
     */
    private val provider = PhoneCalendarProvider.install()
    private val selection = SharedPreferencesCalendarSelection.create(app)
    /**
     * The reader runs on Dispatchers.Unconfined, so its work happens within the calling coroutine;
     * both the reader and the store use UTC as their zone.
     */
    private val store = DeviceCalendarStore(
        CalendarContractReader(app, Dispatchers.Unconfined) { zone },
        selection,
        Clock.fixed(now, zone),
    ) { zone }

    /**
     * Returns the id of the new row, taken from the last segment of the URI the insert returns;
     * the !! fails the test if the insert returns null.
     */
    private fun calendar(name: String, primary: Int, access: Int): Long =
        app.contentResolver.insert(
            Calendars.CONTENT_URI,
            ContentValues().apply {
                put(Calendars.CALENDAR_DISPLAY_NAME, name)
                put(Calendars.ACCOUNT_NAME, "ada@example.com")
                put(Calendars.ACCOUNT_TYPE, "com.google")
                put(Calendars.IS_PRIMARY, primary)
                put(Calendars.CALENDAR_ACCESS_LEVEL, access)
            },
        )!!.lastPathSegment!!.toLong()

    private fun event(calendarId: Long, title: String, start: String, end: String) {
        app.contentResolver.insert(
            Events.CONTENT_URI,
            ContentValues().apply {
                put(Events.CALENDAR_ID, calendarId)
                put(Events.TITLE, title)
                // Event times are stored as epoch milliseconds.
                put(Events.DTSTART, Instant.parse(start).toEpochMilli())
                put(Events.DTEND, Instant.parse(end).toEpochMilli())
            },
        )
    }

    @Test
    fun connectsTheChosenCalendarsAndDropsThemWhenAccessGoes() = runBlocking {
        val personal = calendar("Personal", 1, Calendars.CAL_ACCESS_OWNER)
        val holidays = calendar("Holidays", 0, Calendars.CAL_ACCESS_READ)
        // The preview later shows "Dentist", so the spaces around the title are removed.
        event(personal, " Dentist ", "2026-03-05T09:00:00Z", "2026-03-05T10:00:00Z")
        event(holidays, "Spring break", "2026-03-06T00:00:00Z", "2026-03-06T01:00:00Z")
        // Outside the window of 30 days back and 91 ahead.
        event(personal, "Long ago", "2025-12-01T09:00:00Z", "2025-12-01T10:00:00Z")

        store.activate("u1", zone)
        store.beginEditing(zone)
        // Before the permission is granted, the store reports no access and selects nothing.
        assertFalse(store.hasAccess.value)
        assertTrue(store.selectedIds.value.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        store.beginEditing(zone)
        // Holidays comes first even though Personal was inserted first.
        assertEquals(listOf("Holidays", "Personal"), store.choices.value.map { it.title })
        // Editing starts from the primary personal calendar; unknown ids are ignored.
        assertEquals(setOf("$personal"), store.selectedIds.value)
        store.toggle("999")
        // Only Personal is selected, so the Holidays event stays out of the preview.
        assertEquals(listOf("Dentist"), store.preview(zone).map { it.title })

        // applySelection returns true and saves the choice under user "u1" in the
        // SharedPreferences selection.
        assertTrue(store.applySelection(zone))
        assertTrue(store.isConnected.value)
        assertEquals(setOf("$personal"), selection.calendarIds("u1"))
        assertEquals(listOf("Dentist"), store.events.value.map { it.title })

        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR)
        // After the permission is withdrawn, refresh reports AccessOff, disconnects, clears the
        // events and removes the saved choice.
        store.refresh(zone)
        assertEquals(DeviceCalendarError.AccessOff, store.error.value)
        assertFalse(store.isConnected.value)
        assertTrue(store.events.value.isEmpty())
        assertTrue(selection.calendarIds("u1").isEmpty())
    }

    @Test
    fun aConnectedCalendarThatVanishesIsReported() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        val personal = calendar("Personal", 1, Calendars.CAL_ACCESS_OWNER)
        store.activate("u1", zone)
        store.beginEditing(zone)
        // With nothing toggled, the primary calendar chosen when editing starts is what gets
        // connected.
        assertTrue(store.applySelection(zone))

        // The connected calendar's row is removed from the provider by its id.
        app.contentResolver.delete(Calendars.CONTENT_URI, "${Calendars._ID} = ?", arrayOf("$personal"))
        store.refresh(zone)
        assertEquals(DeviceCalendarError.CalendarsUnavailable, store.error.value)
        assertTrue(store.connectedIds.value.isEmpty())
    }
}
