package ai.ralvolia.network

/** One query-string parameter; [value] may be null. */
data class QueryItem(val name: String, val value: String?)
