/*
 * Validation failures that TalkDrafts.confirmItems reports, one for each rule a draft can break.
 */
package ai.ralvolia.appcore

public enum class TalkDraftError {
    EmptyTitle,
    InvalidSchedule,
    InvalidDate,
}
