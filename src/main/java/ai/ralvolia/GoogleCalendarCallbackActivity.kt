/*
 * Parses the data URI of the incoming intent into a GoogleCalendarCallback and passes it to the
 * calendar store on the environment's scope. It then reopens MainActivity and finishes at once.
 */
package ai.ralvolia

import ai.ralvolia.appcore.GoogleCalendarCallback
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.launch

/**
 * Receives the Google Calendar callback intent and hands its data to the calendar
 * store, then returns to [MainActivity].
 */
class GoogleCalendarCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh creation delivers, so an instance recreated from saved state does not hand
        // over the same callback twice.
        if (savedInstanceState == null) {
            deliver(intent)
        }
        finish()
    }

    private fun deliver(intent: Intent?) {
        val callback = intent?.dataString?.let { GoogleCalendarCallback.parse(it) }
        if (callback != null) {
            val environment = (application as RalvoliaApplication).environment
            // The application-wide scope is used because this activity finishes immediately.
            environment.scope.launch {
                environment.googleCalendarStore.receive(callback)
            }
        }

        val reopen = Intent(this, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )
        startActivity(reopen)
    }
}
