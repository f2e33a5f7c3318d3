/*
 * Tests, without a device, how RecordingsListUiState narrows a fixed list of four recordings by
 * status filter, search text and selected group, and how groupName finds a recording's group. Each
 * test copies one shared state with a single field changed and compares the ids that filtered
 * returns, in order.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.ManualRecordingProcessingReason
import ai.ralvolia.appcore.ManualRecordingProcessingState
import ai.ralvolia.network.models.DeviceUploadItem
import ai.ralvolia.network.models.RecordingGroup
import ai.ralvolia.network.models.RecordingListItem
import ai.ralvolia.network.models.RecordingOrganization
import org.junit.Assert.assertEquals
import org.junit.Test

/** The search, status filter and group selection of the recordings tab. */
class RecordingsListFilterTest {
    /**
     * Both stages complete, so this row is the only match for Complete.
     */
    private val complete = RecordingListItem("done", title = "Weekly sync", transcriptState = "completed", summaryState = "completed")
    private val processing = RecordingListItem("busy", title = "Interview", transcriptState = "processing")
    /**
     * It has no title and needs manual processing because the recording is long, so it matches
     * both the untitled search and ManualRequired.
     */
    private val long = RecordingListItem("long", title = null, transcriptState = "uploaded")
    /**
     * It has no processing states; its only link to a status is the device upload of the same id,
     * "up".
     */
    private val uploading = RecordingListItem("up", title = "Fresh upload")
    /**
     * Only "busy" belongs to a group, through its organization entry pointing at g1.
     */
    private val state = RecordingsListUiState(
        displayedRecordings = listOf(complete, processing, long, uploading),
        deviceUploads = listOf(DeviceUploadItem("up", uploadState = "uploading")),
        groups = listOf(RecordingGroup("g1", "Clients")),
        organizations = mapOf("busy" to RecordingOrganization("busy", emptyList(), "g1", emptyList())),
        manualProcessing = mapOf("long" to ManualRecordingProcessingState.Required(ManualRecordingProcessingReason.LongRecording)),
    )

    /**
     * Null titles are searched under the "Untitled" label passed here; the result keeps the input
     * order.
     */
    private fun ids(state: RecordingsListUiState) = state.filtered(state.displayedRecordings, "Untitled").map { it.id }

    @Test
    fun statusFiltersSortRowsAndKeepUploadsUnderAllAndProcessing() {
        assertEquals(listOf("done", "busy", "long", "up"), ids(state))
        assertEquals(listOf("done"), ids(state.copy(filter = RecordingsFilter.Complete)))
        // "up" counts as processing because the device upload with its id is still uploading.
        assertEquals(listOf("busy", "up"), ids(state.copy(filter = RecordingsFilter.Processing)))
        assertEquals(listOf("long"), ids(state.copy(filter = RecordingsFilter.ManualRequired)))
    }

    @Test
    fun searchMatchesTitleUntitledLabelAndGroupNameButBlankSearchesNothing() {
        // The spaces around the query are ignored, so " weekly " still matches "Weekly sync".
        assertEquals(listOf("done"), ids(state.copy(searchText = " weekly ")))
        assertEquals(listOf("long"), ids(state.copy(searchText = "untitled")))
        // A recording is also found by the name of its group: busy is in g1, which is called
        // Clients.
        assertEquals(listOf("busy"), ids(state.copy(searchText = "clients")))
        // A query made only of spaces leaves all four rows in place.
        assertEquals(4, ids(state.copy(searchText = "   ")).size)
    }

    @Test
    fun aSelectedGroupShowsOnlyItsRecordings() {
        assertEquals(listOf("busy"), ids(state.copy(selectedGroupId = "g1")))
        assertEquals("Clients", state.groupName("busy"))
    }
}
