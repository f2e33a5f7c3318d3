package ai.ralvolia.feature.todo

// Default content type for memo rows: none.
private val MemoRowsItemsDefault: (Any?) -> Nothing? = { _ -> null }
