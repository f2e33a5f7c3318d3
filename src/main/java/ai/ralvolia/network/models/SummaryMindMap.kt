/*
 * Describes a serializable mind map and decides whether it meets schema and size limits; node
 * lookups go through the root node.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SummaryMindMap(
    val schemaVersion: Int,
    val templateId: String,
    val templateVersion: Int,
    val sourceRevision: String,
    val root: SummaryMindMapNode
) {
    val isSupported: Boolean
        get() {
            if (schemaVersion != 1 || templateVersion <= 0 ||
                templateId.isEmpty() || sourceRevision.isEmpty()
            ) return false
            val ids = HashSet<String>()
            var nodes = 0
            // Shares the node counter and id set across the whole recursive walk, so a duplicate
            // id anywhere or a 513th node fails the map.
            fun validate(node: SummaryMindMapNode, depth: Int): Boolean {
                nodes++
                if (depth > 12 || nodes > 512 || node.id.isEmpty() ||
                    node.id.characterCount() > 256 ||
                    !ids.add(node.id) || node.title.isBlank() ||
                    node.title.characterCount() > 1_024 ||
                    (node.detail?.characterCount() ?: 0) > 16_000
                ) return false
                // all stops at the first failing child, so later subtrees are not visited.
                return node.children.orEmpty().all { validate(it, depth + 1) }
            }
            return validate(root, 0)
        }

    /**
     * A null id yields null without searching.
     */
    fun node(id: String?): SummaryMindMapNode? = id?.let { root.node(it) }

    val branchIds: Set<String>
        get() = root.getBranchIds()
}
