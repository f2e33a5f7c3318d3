/*
 * Turns a per-answer key function into a key lookup by list index.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.network.models.AskAnswer

private class AskHistoryItemKey(
    private val key: (AskAnswer) -> Any,
    private val items: List<AskAnswer>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
