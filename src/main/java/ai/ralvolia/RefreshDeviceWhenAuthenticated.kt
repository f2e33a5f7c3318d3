/*
 * Refreshes the device store only while the auth phase is Authenticated; other phases do nothing.
 */
package ai.ralvolia

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession
import androidx.compose.runtime.State

suspend fun refreshDeviceWhenAuthenticated(
    environment: AppEnvironment,
    phase: State<AuthSession.Phase>
) {
    if (phase.value == AuthSession.Phase.Authenticated) {
        environment.deviceStore.refresh()
    }
}
