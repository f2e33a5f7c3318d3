package ai.ralvolia.appcore.platform

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract

/**
 * Local calendar-provider observer. The callback is invoked on the main looper;
 * closing the returned handle unregisters the observer.
 */
object CalendarChangeObserver {
    /**
     * Returns null when calendar access is denied, so callers must handle having no handle.
     */
    fun register(context: Context, onChange: () -> Unit): AutoCloseable? {
        val resolver = context.applicationContext.contentResolver
        // The callback runs on the main thread whatever thread registered it.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                onChange.invoke()
            }
        }
        return try {
            // Descendant notifications are on, so changes under any calendar sub-URI also fire.
            resolver.registerContentObserver(CalendarContract.CONTENT_URI, true, observer)
            AutoCloseable { resolver.unregisterContentObserver(observer) }
        } catch (_: SecurityException) {
            // Reading the calendar was not granted. Leave the provider untouched.
            null
        }
    }
}
