/*
 * Lists the failures the talk feature reports, and maps each TalkDraftError onto the matching case
 * here.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkDraftError

enum class TalkError {
    MicrophoneOff,
    VoiceStartFailed,
    VoiceFailed,
    AddFailed,
    SaveEditFailed,
    ScheduleReadOnly,
    EmptyTitle,
    InvalidSchedule,
    InvalidDate,
    ;

    companion object {
        /**
         * With no else branch, this when must cover every TalkDraftError case to compile.
         */
        fun from(error: TalkDraftError): TalkError = when (error) {
            TalkDraftError.EmptyTitle -> EmptyTitle
            TalkDraftError.InvalidSchedule -> InvalidSchedule
            TalkDraftError.InvalidDate -> InvalidDate
        }
    }
}
