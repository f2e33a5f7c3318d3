package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.designsystem.StatusTone
import androidx.annotation.StringRes

/** A recording's processing status as the detail screen labels it. */
data class DetailStatus(
    @param:StringRes val title: Int,
    val tone: StatusTone,
)
