/*
 * Content-type function that returns null for every item it is given.
 */
package ai.ralvolia.feature.talk

private object AskHistoryNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
