// Stands in for the phone's calendar provider (android.provider.CalendarContract) under
// Robolectric: calendars and events live in an in-memory SQLite database, and the provider answers
// the Calendars and Instances queries the app's CalendarContractReader makes, honouring their
// projection, selection, selection arguments and sort order; Instances are the events that overlap
// the window in the URI (begin and end in epoch millis). Calendars and events are added with
// insert() on Calendars.CONTENT_URI and Events.CONTENT_URI, which notifies the calendar observers.
// Use: PhoneCalendarProvider.install() and grant READ_CALENDAR.
package ai.ralvolia.stubs.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import org.robolectric.Robolectric

/**
 * Keeps calendars and events in an in-memory SQLite database and answers Calendars and Instances
 * queries over them; it checks no calendar permission, unlike the platform provider, which throws
 * SecurityException without READ_CALENDAR or WRITE_CALENDAR.
 */
class PhoneCalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calendars (${Calendars._ID} INTEGER PRIMARY KEY, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, " +
                "${Calendars.ACCOUNT_NAME} TEXT, ${Calendars.ACCOUNT_TYPE} TEXT, ${Calendars.OWNER_ACCOUNT} TEXT, " +
                "${Calendars.CALENDAR_COLOR} INTEGER, ${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER, " +
                "${Calendars.IS_PRIMARY} INTEGER, ${Calendars.SYNC_EVENTS} INTEGER NOT NULL DEFAULT 1)",
        )
        db.execSQL(
            "CREATE TABLE events (${Events._ID} INTEGER PRIMARY KEY, ${Events.CALENDAR_ID} INTEGER NOT NULL, " +
                "${Events.TITLE} TEXT, ${Events.DTSTART} INTEGER NOT NULL, ${Events.DTEND} INTEGER, " +
                "${Events.ALL_DAY} INTEGER NOT NULL DEFAULT 0, ${Events.EVENT_LOCATION} TEXT, ${Events.DESCRIPTION} TEXT)",
        )
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val builder = SQLiteQueryBuilder()
        when (MATCHER.match(uri)) {
            CALENDARS -> builder.tables = "calendars"
            // Each event gives exactly one instance here, since the events table has no recurrence
            // columns; the platform provider expands a recurring event into one instance per
            // occurrence.
            INSTANCES -> {
                val (begin, end) = uri.pathSegments.takeLast(2).map { it.toLong() }
                // One instance per event overlapping [begin, end); a missing end is a zero-length event.
                builder.tables = "(SELECT e.${Events._ID} AS ${Instances.EVENT_ID}, e.${Events.CALENDAR_ID} AS ${Instances.CALENDAR_ID}, " +
                    "e.${Events.TITLE} AS ${Instances.TITLE}, e.${Events.DTSTART} AS ${Instances.BEGIN}, " +
                    "COALESCE(e.${Events.DTEND}, e.${Events.DTSTART}) AS ${Instances.END}, e.${Events.ALL_DAY} AS ${Instances.ALL_DAY}, " +
                    "e.${Events.EVENT_LOCATION} AS ${Instances.EVENT_LOCATION}, e.${Events.DESCRIPTION} AS ${Instances.DESCRIPTION}, " +
                    "c.${Calendars.CALENDAR_DISPLAY_NAME} AS ${Instances.CALENDAR_DISPLAY_NAME} " +
                    "FROM events e JOIN calendars c ON c.${Calendars._ID} = e.${Events.CALENDAR_ID} " +
                    "WHERE e.${Events.DTSTART} < $end AND MAX(COALESCE(e.${Events.DTEND}, e.${Events.DTSTART}), e.${Events.DTSTART} + 1) > $begin)"
            }
            else -> throw IllegalArgumentException("Unknown calendar URI $uri")
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder)
            .apply { setNotificationUri(context!!.contentResolver, uri) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = when (MATCHER.match(uri)) {
            CALENDARS -> "calendars"
            EVENTS -> "events"
            else -> throw IllegalArgumentException("Unknown calendar URI $uri")
        }
        val id = db.insertOrThrow(table, null, values)
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        change(uri) { table -> db.update(table, values, selection, selectionArgs) }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        change(uri) { table -> db.delete(table, selection, selectionArgs) }

    override fun getType(uri: Uri): String? = null

    private fun change(uri: Uri, block: (String) -> Int): Int {
        val table = when (MATCHER.match(uri)) {
            CALENDARS -> "calendars"
            EVENTS -> "events"
            else -> throw IllegalArgumentException("Unknown calendar URI $uri")
        }
        return block(table).also { if (it > 0) context!!.contentResolver.notifyChange(uri, null) }
    }

    companion object {
        private const val CALENDARS = 1
        private const val EVENTS = 2
        private const val INSTANCES = 3
        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS)
            addURI(CalendarContract.AUTHORITY, "events", EVENTS)
            // Only the collection URIs match, so a single-row URI such as events/{id} throws
            // IllegalArgumentException in this stub, while the platform provider accepts it.
            addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES)
        }

        /** Registers a fresh, empty provider for the calendar authority in this Robolectric run. */
        fun install(): PhoneCalendarProvider =
            Robolectric.setupContentProvider(PhoneCalendarProvider::class.java, CalendarContract.AUTHORITY)
    }
}
