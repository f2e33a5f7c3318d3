/*
 * Abstracts the server calls FocusStore makes: reading current state, posting actions, fetching
 * one day's summary for a zone, and reading or setting the time zone. The record method does not
 * suspend and logs diagnostic events.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.FeedbackDiagnosticEvent
import ai.ralvolia.network.models.FocusActionRequest
import ai.ralvolia.network.models.FocusActionResponse
import ai.ralvolia.network.models.FocusDailySummary
import ai.ralvolia.network.models.FocusStateResponse
import ai.ralvolia.network.models.FocusTimeZoneResponse

interface FocusRequests {
    suspend fun current(): FocusStateResponse

    suspend fun action(request: FocusActionRequest): FocusActionResponse

    suspend fun summary(
        date: String,
        timeZone: String,
    ): FocusDailySummary

    suspend fun timeZone(): FocusTimeZoneResponse

    suspend fun setTimeZone(
        identifier: String,
        mode: String?,
    ): FocusTimeZoneResponse

    fun record(event: FeedbackDiagnosticEvent)
}
