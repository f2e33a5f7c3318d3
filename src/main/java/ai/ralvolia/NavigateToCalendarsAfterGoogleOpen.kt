/*
 * Opens the calendars route once a Google open request is pending and the session is
 * Authenticated.
 */
package ai.ralvolia

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

fun navigateToCalendarsAfterGoogleOpen(
    environment: AppEnvironment,
    navController: NavHostController,
    googleOpenRequested: State<Boolean>,
    phase: State<AuthSession.Phase>
) {
    if (googleOpenRequested.value &&
        phase.value == AuthSession.Phase.Authenticated
    ) {
        // The request is consumed before navigating, and an existing calendars destination is not
        // pushed again.
        environment.googleCalendarStore.consumeOpenRequest()
        if (navController.currentDestination?.route != "calendars") {
            navController.navigate("calendars")
        }
    }
}
