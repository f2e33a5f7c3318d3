/*
 * Defines the four filter choices for the recordings list; each entry holds the string resource id
 * used as its visible title.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.feature.recordings.R
import androidx.annotation.StringRes

enum class RecordingsFilter(
    @StringRes val title: Int,
) {
    All(R.string.recordings_list_filter_all),
    Complete(R.string.recordings_list_filter_complete),
    Processing(R.string.recordings_list_filter_processing),
    ManualRequired(R.string.recordings_list_filter_manual_required),
}
