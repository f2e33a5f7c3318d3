package ai.ralvolia

import ai.ralvolia.shell.MainTab
import android.net.Uri

/**
 * Navigation route names and route builders.
 */
internal object Routes {
    /**
     * Name of the Talk route argument; it must match the placeholder in TALK.
     */
    const val TALK_CONTEXT = "context"

    /** The main shell. */
    const val MAIN = "main"

    /** Talk with its context passed as a route argument. */
    const val TALK = "talk/{$TALK_CONTEXT}"

    /** Build the Talk route for [tab]. */
    fun talk(tab: MainTab): String = "talk/${tab.talkContext}"

    /** Builds the recording route for [id] (route segment is percent-encoded). */
    fun recording(id: String): String = "recording/${Uri.encode(id)}"

    /** Name of the recording route argument; declared before RECORDING, whose template uses it. */
    const val RECORDING_ID = "recordingId"
    const val RECORDING = "recording/{$RECORDING_ID}"

    // Secondary screens.
    const val DEVICE = "device"
    const val CALENDARS = "calendars"
    const val ME = "me"
    const val QUOTA = "quota"
    const val STATISTICS = "statistics"
    const val HELP = "help"

    // Auth.
    const val LOGIN = "login"
}
