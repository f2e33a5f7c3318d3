package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.network.models.SummaryMindMapNode

/**
 * Horizontal tree layout for the mind map. The root sits at the
 * left and the topic tree grows to the right, so a large mind map never
 * collapses into a narrow vertical strip. Each depth column is a fixed width,
 * leaves take successive rows, and each parent is centered over its expanded
 * children. Collapsed descendants occupy no space.
 */
internal class MindMapTreeLayout(root: SummaryMindMapNode, expandedIds: Set<String>) {
    internal data class Point(val x: Float, val y: Float)

    internal data class Placement(
        val node: SummaryMindMapNode,
        val depth: Int,
        /** Center of the card within the layout coordinate space. */
        val center: Point,
    ) {
        val id: String get() = node.id
    }

    internal data class Connection(
        val id: String,
        /** Right edge center of the parent card. */
        val start: Point,
        /** Left edge center of the child card. */
        val end: Point,
    )

    val nodes: List<Placement>
    val connections: List<Connection>
    val width: Float
    val height: Float

    init {
        val placements = mutableListOf<Placement>()
        val links = mutableListOf<Connection>()
        var maxDepth = 0
        var rowCount = 0

        fun place(node: SummaryMindMapNode, depth: Int): Point {
            maxDepth = maxOf(maxDepth, depth)
            // A collapsed node's subtree is never visited, so it takes no rows, placements or
            // connections.
            val children = if (expandedIds.contains(node.id)) node.children.orEmpty() else emptyList()
            val childPoints = children.map { place(it, depth + 1) }
            val y = if (childPoints.isEmpty()) {
                val row = rowCount
                rowCount += 1
                // Row 2 centers at 2 * 134 + 55 = 323, so each card's top sits on its row
                // boundary.
                row * ROW + NODE_HEIGHT / 2f // leaves take successive rows
            } else {
                (childPoints.first().y + childPoints.last().y) / 2f
            }
            val point = Point(depth * COLUMN + NODE_WIDTH / 2f, y)
            // Added after its children, so this list is post-order and is reordered below.
            placements.add(Placement(node, depth, point))
            children.zip(childPoints).forEach { (child, childPoint) ->
                links.add(
                    Connection(
                        id = child.id,
                        start = Point(point.x + NODE_WIDTH / 2f, point.y),
                        end = Point(childPoint.x - NODE_WIDTH / 2f, childPoint.y),
                    ),
                )
            }
            return point
        }

        place(root, 0)

        // Reading order: every parent before its descendants.
        val byId = placements.associateBy { it.id }
        val ordered = mutableListOf<Placement>()
        fun lineOrder(node: SummaryMindMapNode) {
            byId[node.id]?.let { ordered.add(it) }
            if (expandedIds.contains(node.id)) {
                node.children.orEmpty().forEach { lineOrder(it) }
            }
        }
        lineOrder(root)

        nodes = ordered
        connections = links
        // Deepest column plus one card, so depth 2 gives 2 * 256 + 216 = 728.
        width = maxDepth * COLUMN + NODE_WIDTH
        // Drops the gap after the last row, so three rows give 3 * 134 - 24 = 378; maxOf keeps at
        // least one card height.
        height = maxOf(1, rowCount) * ROW - (ROW - NODE_HEIGHT)
    }

    companion object {
        const val NODE_WIDTH = 216f
        const val NODE_HEIGHT = 110f
        private const val COLUMN = NODE_WIDTH + 40f // 256
        private const val ROW = NODE_HEIGHT + 24f // 134
    }
}
