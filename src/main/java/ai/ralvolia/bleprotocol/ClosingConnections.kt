package ai.ralvolia.bleprotocol

import java.util.HashSet

/**
 * Ids of connections that are closing but not yet reported closed.
 */
internal class ClosingConnections<K : Any> {
    private val ids = HashSet<K>()

    /**
     * Marking an id twice adds nothing, and a single closed call clears it.
     */
    fun closing(id: K) {
        ids += id
    }

    /**
     * Returns false for an id that was never marked or is already cleared.
     */
    fun closed(id: K): Boolean = ids.remove(id)

    fun isClosing(id: K): Boolean = id in ids
}
