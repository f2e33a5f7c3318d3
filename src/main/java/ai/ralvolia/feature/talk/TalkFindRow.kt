package ai.ralvolia.feature.talk

/** One item offered in finding mode: its id and the line shown for it. */
data class TalkFindRow(val id: String, val label: String)
