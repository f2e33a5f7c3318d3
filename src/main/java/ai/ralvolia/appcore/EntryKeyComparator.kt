/*
 * Orders map entries by their string keys alone, never looking at values.
 */
package ai.ralvolia.appcore

internal class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int =
        compareValues(a.key, b.key)
}
