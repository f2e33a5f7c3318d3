package ai.ralvolia.feature.recordings.detail

/** The two parts of the recording detail page: summary and mind map, or the transcript. */
enum class DetailSection {
    Overview,
    Transcript,
}
