/*
 * Suspends while the credentials requester asks its enclosing scrollable containers to scroll it
 * into view.
 */
package ai.ralvolia.feature.devices

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal class DeviceProvisioningBringCredentialsIntoView(
    private val credentials: BringIntoViewRequester,
) {
    suspend fun bringCredentialsIntoView() {
        credentials.bringIntoView()
    }
}
