/*
 * Lets a Compose effect dismiss the Google calendar store's message when the effect leaves
 * composition.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.GoogleCalendarStore
import androidx.compose.runtime.DisposableEffectResult

class GoogleMessageDisposable(private val google: GoogleCalendarStore) :
    DisposableEffectResult {
    override fun dispose() {
        google.dismissMessage()
    }
}
