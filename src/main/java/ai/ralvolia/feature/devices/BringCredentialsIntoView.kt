package ai.ralvolia.feature.devices

import androidx.compose.foundation.relocation.BringIntoViewRequester

// Scrolls the credentials fields into view; called from a coroutine in the sheet.
internal suspend fun bringCredentialsIntoView(credentials: BringIntoViewRequester) {
    // Does nothing unless the requester is attached through Modifier.bringIntoViewRequester.
    credentials.bringIntoView()
}
