/*
 * Orders MemoStore snapshots by saved list index, ascending, by casting both arguments to
 * Snapshot.
 */
package ai.ralvolia.appcore

import kotlin.comparisons.compareValues

private class SyncPendingComparator<T> : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        val left = a as MemoStore.Snapshot
        val right = b as MemoStore.Snapshot
        return compareValues(left.index, right.index)
    }
}
