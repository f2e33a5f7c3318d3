/*
 * Reads device calendars and their event occurrences from the Android calendar provider, and
 * returns null when READ_CALENDAR is missing or is revoked during a read. calendars() queries the
 * synced calendars and maps each cursor row through CalendarRow to a DeviceCalendarInfo.
 * instances() first builds a map from calendar id to account name, then queries the Instances URI
 * bounded by the time window and maps each row through InstanceRow. Both reads run on the injected
 * dispatcher inside guarded. The row readers access columns by index, so cursor order must match
 * CALENDAR_COLUMNS and INSTANCE_COLUMNS.
 */
package ai.ralvolia.appcore.platform

import ai.ralvolia.appcore.DeviceCalendarInfo
import ai.ralvolia.appcore.DeviceCalendarInstance
import ai.ralvolia.appcore.DeviceCalendarKind
import ai.ralvolia.appcore.DeviceCalendarOccurrence
import ai.ralvolia.appcore.DeviceCalendarReading
import ai.ralvolia.appcore.occurrences
import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Instances
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `CalendarContract`-backed [DeviceCalendarReading].
 *
 * Recurring occurrences come from the **Instances** provider for the requested window (SQL time-range
 * filter). Calendar kind resolves `isBirthdayCalendar → subscription → personal`.
 */
class CalendarContractReader(
    context: Context,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val localZone: () -> ZoneId = { ZoneId.systemDefault() },
) : DeviceCalendarReading {

    // Only the application context is stored, and every permission check and query goes through
    // it.
    private val appContext = context.applicationContext

    // This is a getter, so the resolver is fetched from the context on each query rather than
    // captured at construction.
    private val resolver: ContentResolver get() = appContext.contentResolver

    // Both reads check this at their start, but a true result can go stale before the query runs,
    // which guarded handles.
    override fun hasAccess(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    override suspend fun calendars(): List<DeviceCalendarInfo>? {
        // Callers get null rather than an empty list when permission is missing.
        if (!hasAccess()) return null
        return withContext(io) {
            guarded {
                val list = mutableListOf<DeviceCalendarInfo>()
                // Only calendars with SYNC_EVENTS = 1 are listed, and a null cursor leaves the
                // list empty.
                resolver.query(
                    Calendars.CONTENT_URI,
                    CALENDAR_COLUMNS,
                    "${Calendars.SYNC_EVENTS} = 1",
                    null,
                    null,
                )?.use { c ->
                    while (c.moveToNext()) list += c.calendarRow().toInfo()
                }
                list
            }
        }
    }

    override suspend fun instances(
        calendarIds: Set<String>,
        from: Instant,
        to: Instant,
        includeNotes: Boolean,
    ): List<DeviceCalendarInstance>? {
        if (!hasAccess()) return null
        // Ids that don't parse as Long are dropped silently, so {"12","abc"} becomes [12].
        val ids = calendarIds.mapNotNull { it.toLongOrNull() }
        // An empty id set or an empty or reversed window returns an empty list without touching
        // the provider, which also keeps the IN clause from being empty.
        if (ids.isEmpty() || to <= from) return emptyList()
        // The zone is read once before switching dispatcher, so every row of one call uses the
        // same zone.
        val zone = localZone()
        return withContext(io) {
            guarded {
                val builder = Instances.CONTENT_URI.buildUpon()
                // The Instances URI takes the begin and end millis as path segments in that order,
                // and the provider expands recurrences only within that range.
                ContentUris.appendId(builder, from.toEpochMilli())
                ContentUris.appendId(builder, to.toEpochMilli())
                val uri = builder.build()
                // One placeholder per id, so three ids give "?,?,?". The same args array binds
                // both queries.
                val placeholders = ids.joinToString(",") { "?" }
                val args = ids.map { it.toString() }.toTypedArray()
                // `calendar_id → account_name`, to carry the account into the parent label (`<account> · <calendar>`).
                val accounts = mutableMapOf<Long, String?>()
                // Calendars missing from this result get no map entry, so their instances carry a
                // null account name.
                resolver.query(
                    Calendars.CONTENT_URI,
                    arrayOf(Calendars._ID, Calendars.ACCOUNT_NAME),
                    "${Calendars._ID} IN ($placeholders)",
                    args,
                    null,
                )?.use { c ->
                    while (c.moveToNext()) accounts[c.getLong(0)] = c.getString(1)
                }
                val selection = "${Instances.CALENDAR_ID} IN ($placeholders)"
                // DESCRIPTION is appended last so it lands at column 8, which instanceRow reads
                // only when includeNotes is true.
                val projection = if (includeNotes) INSTANCE_COLUMNS + Instances.DESCRIPTION else INSTANCE_COLUMNS
                val list = mutableListOf<DeviceCalendarInstance>()
                // Rows arrive sorted by begin time, ascending.
                resolver.query(uri, projection, selection, args, "${Instances.BEGIN} ASC")?.use { c ->
                    while (c.moveToNext()) list += c.instanceRow(includeNotes, accounts).toInstance(zone)
                }
                list
            }
        }
    }

    // The cast selects the `DeviceCalendarReading.occurrences` extension instead of this member.
    suspend fun occurrences(calendarIds: Set<String>, from: Instant, to: Instant): List<DeviceCalendarOccurrence>? =
        (this as DeviceCalendarReading).occurrences(calendarIds, from, to)

    /** Runs a provider read, returning null on permission loss (TOCTOU) instead of crashing. */
    private inline fun <T> guarded(block: () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        // This is rethrown so coroutine cancellation propagates instead of being swallowed.
        throw e
    } catch (e: SecurityException) {
        // Only SecurityException maps to null; any other provider error reaches the caller.
        null
    }

    // Holds one Calendars row and derives kind, title and the primary flag from it without further
    // queries.
    internal data class CalendarRow(
        val id: Long,
        val displayName: String?,
        val accountName: String?,
        val accountType: String?,
        val ownerAccount: String?,
        val color: Int,
        val accessLevel: Int,
        val isPrimary: Int?,
    ) {
        /**
         * A blank display name falls back to a non-blank account name, then the account type, then
         * empty, so a display name of "  " with account "me" gives the title "me". accountId joins
         * type and name with a slash and writes nulls as empty, so a null type with name "me"
         * gives "/me".
         */
        fun toInfo(): DeviceCalendarInfo = DeviceCalendarInfo(
            id = id.toString(),
            title = displayName?.trim().orEmpty().ifEmpty { (accountName?.ifBlank { null }) ?: accountType ?: "" },
            accountId = "${accountType ?: ""}/${accountName ?: ""}",
            accountName = (accountName?.ifBlank { null }) ?: accountType ?: "",
            color = color,
            kind = kind,
            isPrimary = primary && kind == DeviceCalendarKind.Personal,
        )

        private val kind: DeviceCalendarKind
            get() = when {
                isBirthdayCalendar -> DeviceCalendarKind.Birthday
                // Birthday detection is checked first, so it wins even for writable calendars. Any
                // other calendar with access below contributor counts as a subscription.
                accessLevel < Calendars.CAL_ACCESS_CONTRIBUTOR -> DeviceCalendarKind.Subscription
                else -> DeviceCalendarKind.Personal
            }

        /** Birthdays live on a synced contacts *group* (the `…#contacts@group…` owner) or the contacts account. */
        private val isBirthdayCalendar: Boolean
            get() = ownerAccount?.endsWith(GOOGLE_BIRTHDAYS_SUFFIX) == true ||
                accountType == CONTACTS_ACCOUNT_TYPE

        /** Prefer the authoritative `isPrimary` column; fall back to owner == account at full access. */
        private val primary: Boolean
            get() = isPrimary?.let { it == 1 } ?: (ownerAccount != null && ownerAccount == accountName && accessLevel >= Calendars.CAL_ACCESS_OWNER)
    }

    // Holds one Instances row, with begin and end in epoch millis as the provider returns them.
    internal data class InstanceRow(
        val eventId: Long,
        val calendarId: Long,
        val title: String?,
        val begin: Long,
        val end: Long,
        val allDay: Boolean,
        val location: String?,
        val description: String?,
        val calendarName: String?,
        val accountName: String?,
    ) {
        fun toInstance(localZone: ZoneId): DeviceCalendarInstance {
            val startAt: Instant
            val endAt: Instant
            if (allDay) {
                // All-day instances are UTC-midnight; reinterpret the UTC date in the local zone.
                val startDate = Instant.ofEpochMilli(begin).atZone(ZoneOffset.UTC).toLocalDate()
                val endDate = Instant.ofEpochMilli(end).atZone(ZoneOffset.UTC).toLocalDate()
                // Start and end both move from UTC midnight to local midnight of the same date, so
                // in a zone west of UTC the resulting instants are later than the stored ones.
                startAt = startDate.atStartOfDay(localZone).toInstant()
                endAt = endDate.atStartOfDay(localZone).toInstant()
            } else {
                // Timed instances keep the provider's instants unchanged.
                startAt = Instant.ofEpochMilli(begin)
                endAt = Instant.ofEpochMilli(end)
            }
            // eventKey combines calendar and event id, so all occurrences of one recurring event
            // share a key. calendarLabel joins the non-blank account and calendar names, e.g. "me
            // · Work", and shows just one name when the other is blank.
            return DeviceCalendarInstance(
                calendarId = calendarId.toString(),
                eventKey = "android:$calendarId:$eventId",
                title = title ?: "",
                start = startAt,
                end = endAt,
                isAllDay = allDay,
                location = location,
                notes = description,
                calendarLabel = listOfNotNull(accountName?.takeIf { it.isNotBlank() }, calendarName?.takeIf { it.isNotBlank() })
                    .joinToString(" · "),
            )
        }
    }

    // Indexes follow CALENDAR_COLUMNS. A null color becomes 0 and a null access level is treated
    // as owner. A null isPrimary stays null, which makes primary use its fallback.
    private fun Cursor.calendarRow() = CalendarRow(
        id = getLong(0),
        displayName = getString(1),
        accountName = getString(2),
        accountType = getString(3),
        ownerAccount = getString(4),
        color = if (isNull(5)) 0 else getInt(5),
        accessLevel = if (isNull(6)) Calendars.CAL_ACCESS_OWNER else getInt(6),
        isPrimary = if (isNull(7)) null else getInt(7),
    )

    // Indexes follow INSTANCE_COLUMNS, with DESCRIPTION at 8 only when it was requested. A null
    // END falls back to BEGIN, which gives a zero-length instance. The account name comes from the
    // pre-fetched map keyed by calendar id.
    private fun Cursor.instanceRow(includeNotes: Boolean, accounts: Map<Long, String?>) = InstanceRow(
        eventId = getLong(0),
        calendarId = getLong(1),
        title = getString(2),
        begin = getLong(3),
        end = if (isNull(4)) getLong(3) else getLong(4),
        allDay = getInt(5) == 1,
        location = getString(6),
        calendarName = getString(7),
        accountName = accounts[getLong(1)],
        description = if (includeNotes) getString(8) else null,
    )

    // The column order in these arrays is the contract for the index-based readers above, so any
    // reordering must be mirrored in calendarRow and instanceRow.
    private companion object {
        const val GOOGLE_BIRTHDAYS_SUFFIX = "#contacts@group.v.calendar.google.com"
        const val CONTACTS_ACCOUNT_TYPE = "com.android.contacts"

        val CALENDAR_COLUMNS = arrayOf(
            Calendars._ID,
            Calendars.CALENDAR_DISPLAY_NAME,
            Calendars.ACCOUNT_NAME,
            Calendars.ACCOUNT_TYPE,
            Calendars.OWNER_ACCOUNT,
            Calendars.CALENDAR_COLOR,
            Calendars.CALENDAR_ACCESS_LEVEL,
            Calendars.IS_PRIMARY,
        )

        val INSTANCE_COLUMNS = arrayOf(
            Instances.EVENT_ID,
            Instances.CALENDAR_ID,
            Instances.TITLE,
            Instances.BEGIN,
            Instances.END,
            Instances.ALL_DAY,
            Instances.EVENT_LOCATION,
            Instances.CALENDAR_DISPLAY_NAME,
        )
    }
}
