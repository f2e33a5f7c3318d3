/*
 * How many drafts of one kind a list holds, as produced by TalkDrafts.counts.
 */
package ai.ralvolia.appcore

public data class TalkDraftCount(val kind: TalkDraft.Kind, val count: Int)
