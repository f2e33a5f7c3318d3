package ai.ralvolia.feature.schedule

/** Why a draft's dates or times cannot be saved. */
enum class ScheduleDraftProblem {
    EndDateBeforeDate,
    /**
     * An end time needs a start time to be measured from.
     */
    EndTimeWithoutStart,
    EndTimeNotAfterStart,
}
