/*
 * Adapts a per-answer content-type function to a lookup by index into the given list.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.network.models.AskAnswer

private class AskHistoryItemContentType(
    private val contentType: (AskAnswer) -> Any?,
    private val items: List<AskAnswer>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
