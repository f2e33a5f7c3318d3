/*
 * Renders a recording's mind map either as a pannable, zoomable diagram or as an indented,
 * scrollable outline, with a row of tools above it. RecordingMindMap builds a MindMapTreeLayout
 * from the document and the expanded ids, then passes it to MapCanvas, which draws Diagram under a
 * scale and translation layer driven by a shared MindMapViewport, or to Outline. Selection,
 * expansion and the outline choice belong to the caller: taps report new values through callbacks,
 * and this code stores none of them. The outline is forced when touch exploration is on or the
 * font scale is at least 1.5, and the map/outline toggle is then hidden.
 */
package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.SummaryMindMap
import ai.ralvolia.network.models.SummaryMindMapNode
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * Entry point for the mind map. The caller must feed each callback's value back in as the matching
 * parameter, or taps will have no visible effect. The layout is rebuilt whenever the document or
 * the expanded set changes. The viewport survives until the document's sourceRevision changes.
 */
@Composable
fun RecordingMindMap(
    document: SummaryMindMap,
    selectedNodeId: String?,
    onSelectNode: (String) -> Unit,
    expandedNodeIds: Set<String>,
    onExpandedChange: (Set<String>) -> Unit,
    showsOutline: Boolean,
    onShowsOutlineChange: (Boolean) -> Unit,
    fullScreen: Boolean,
    modifier: Modifier = Modifier,
) {
    val prefersOutline = rememberPrefersOutline()
    // The user's own choice and the accessibility preference are OR-ed, so either one alone
    // switches to the outline.
    val usesOutline = showsOutline || prefersOutline
    // Keyed on the expanded set as well as the document, so expanding or collapsing a branch
    // produces a new layout and a new diagram size.
    val layout = remember(document, expandedNodeIds) {
        MindMapTreeLayout(document.root, expandedNodeIds)
    }
    // A new source revision yields a fresh viewport, so the new diagram is fitted again instead of
    // keeping the old zoom and offset.
    val viewport = remember(document.sourceRevision) { MindMapViewport() }
    // Layout units are treated as dp here. DiagramPadding is added on both sides, matching the Box
    // that Diagram draws, and the result is converted to pixels. For example, a 400 x 300 layout
    // at density 2 gives (400 + 16) x 2 = 832 by (300 + 16) x 2 = 632 px.
    viewport.contentSize = with(LocalDensity.current) {
        IntSize(
            width = (layout.width.dp + DiagramPadding * 2).roundToPx(),
            height = (layout.height.dp + DiagramPadding * 2).roundToPx(),
        )
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (fullScreen) {
                    Modifier.fillMaxHeight()
                } else {
                    // When embedded rather than full screen, the block has a fixed height, a
                    // little taller for the outline than for the map.
                    Modifier.height(if (usesOutline) 360.dp else 320.dp)
                },
            ),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
    ) {
        // Density is captured during composition because the onFit lambda runs later, from a
        // click, where composition locals cannot be read.
        val density = LocalDensity.current
        // Zoom buttons pass a factor that is multiplied into the current zoom, so each press is
        // relative to the zoom at that moment.
        Controls(
            document = document,
            usesOutline = usesOutline,
            showsOutlineToggle = !prefersOutline,
            showsOutline = showsOutline,
            onShowsOutlineChange = onShowsOutlineChange,
            onExpandedChange = onExpandedChange,
            onZoom = { viewport.zoomAroundCenter(viewport.zoom * it) },
            onFit = {
                with(density) {
                    val margin = 12.dp.toPx()
                    // Fit picks the smaller of the width ratio and the height ratio, leaving a 12
                    // dp margin on each side, and treats the viewport as at least 100 dp tall. For
                    // example, at density 2 with a 1000 x 600 px viewport and a 500 x 200 dp
                    // layout, the ratios are (1000 - 48) / 1000 = 0.952 and (600 - 48) / 400 =
                    // 1.38, so the zoom becomes 0.952.
                    val zoom = minOf(
                        (viewport.size.width - margin * 2) / layout.width.dp.toPx(),
                        (maxOf(100.dp.toPx(), viewport.size.height.toFloat()) - margin * 2) /
                            layout.height.dp.toPx(),
                    )
                    viewport.zoomAroundCenter(zoom)
                }
            },
        )
        // Only one of the two views is composed at a time. Each takes the space left below the
        // tools through weight(1f).
        if (usesOutline) {
            Outline(
                layout = layout,
                expandedNodeIds = expandedNodeIds,
                onSelectNode = onSelectNode,
                onExpandedChange = onExpandedChange,
                modifier = Modifier.weight(1f),
            )
        } else {
            MapCanvas(
                layout = layout,
                viewport = viewport,
                selectedNodeId = selectedNodeId,
                expandedNodeIds = expandedNodeIds,
                onSelectNode = onSelectNode,
                onExpandedChange = onExpandedChange,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Hosts the diagram in a clipped box. The box reports its pixel size to the viewport, turns
 * transform gestures into viewport changes, and places the diagram with the viewport's zoom and
 * offset.
 */
@Composable
private fun MapCanvas(
    layout: MindMapTreeLayout,
    viewport: MindMapViewport,
    selectedNodeId: String?,
    expandedNodeIds: Set<String>,
    onSelectNode: (String) -> Unit,
    onExpandedChange: (Set<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val density = LocalDensity.current
    // Fit the diagram once, as soon as the viewport has a size.
    LaunchedEffect(viewport, viewport.size) {
        // The fitted flag makes this a one-time step per viewport, even though the effect restarts
        // on every size change. The zero-size check skips the pass that runs before the first
        // measurement.
        if (!viewport.fitted && viewport.size != IntSize.Zero) {
            viewport.fitted = true
            with(density) {
                // First fit: the zoom is capped at 1 so a small diagram is not enlarged, and it is
                // kept within MIN_ZOOM..MAX_ZOOM. For example, with an 800 px width at density 2
                // and a 600 dp wide layout, the width ratio is (800 - 32) / 1200 = 0.64, so the
                // zoom is at most 0.64.
                viewport.zoom = minOf(
                    1f,
                    (viewport.size.width - 16.dp.toPx()) / layout.width.dp.toPx(),
                    maxOf(100.dp.toPx(), viewport.size.height - 10.dp.toPx()) /
                        layout.height.dp.toPx(),
                ).coerceIn(MIN_ZOOM, MAX_ZOOM)
            }
            // The offset starts from the origin and is passed through the viewport's clamp before
            // use.
            viewport.offset = viewport.clamped(Offset.Zero)
        }
    }
    // Expanding or collapsing changes the content size, so the current offset is clamped again.
    // This is skipped before the first fit, which sets its own offset.
    LaunchedEffect(viewport.contentSize) {
        if (viewport.fitted) {
            viewport.offset = viewport.clamped(viewport.offset)
        }
    }
    // Layout is used instead of a Box so the zoom and offset are applied as a graphics layer at
    // placement time, without changing the diagram's measured size.
    Layout(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(RalvoliaRadius.md))
            .background(colors.background.copy(alpha = 0.65f))
            .onSizeChanged { viewport.size = it }
            .pointerInput(viewport) {
                // Centroid and pan come from the gesture in pixels; the rotation argument is
                // ignored. The pointerInput key restarts this detector when a new viewport is
                // created.
                detectTransformGestures { centroid, pan, gestureZoom, _ ->
                    viewport.zoomAround(
                        viewport.zoom * gestureZoom,
                        centroid,
                        pan,
                    )
                }
            },
        content = {
            Diagram(
                layout = layout,
                selectedNodeId = selectedNodeId,
                expandedNodeIds = expandedNodeIds,
                onSelectNode = onSelectNode,
                onExpandedChange = onExpandedChange,
            )
        },
        measurePolicy = MeasurePolicy { measurables, constraints ->
            val child = measurables.first().measure(Constraints())
            // The child is measured with unbounded constraints so it keeps its full unscaled size,
            // while this layout takes all the space it is given.
            layout(constraints.maxWidth, constraints.maxHeight) {
                child.placeWithLayer(0, 0) {
                    // Scaling from the top-left corner means translation is the only thing that
                    // positions the content, which matches an offset kept in pixels.
                    transformOrigin = TransformOrigin(0f, 0f)
                    scaleX = viewport.zoom
                    scaleY = viewport.zoom
                    translationX = viewport.offset.x
                    translationY = viewport.offset.y
                }
            }
        },
    )
}

/**
 * Draws the connection curves on a Canvas and overlays one MapNode per placement. Both use the
 * layout's coordinates as dp inside an inset of DiagramPadding.
 */
@Composable
private fun Diagram(
    layout: MindMapTreeLayout,
    selectedNodeId: String?,
    expandedNodeIds: Set<String>,
    onSelectNode: (String) -> Unit,
    onExpandedChange: (Set<String>) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // The outer size adds the padding twice, and the inner padding then shifts the origin, so a
    // layout coordinate of (0, 0) sits DiagramPadding in from the corner.
    Box(
        modifier = Modifier
            .size(
                layout.width.dp + DiagramPadding * 2,
                layout.height.dp + DiagramPadding * 2,
            )
            .padding(DiagramPadding),
    ) {
        Canvas(modifier = Modifier.size(layout.width.dp, layout.height.dp)) {
            val stroke = Stroke(width = 1.5.dp.toPx())
            layout.connections.forEach { connection ->
                val startX = connection.start.x.dp.toPx()
                val startY = connection.start.y.dp.toPx()
                val endX = connection.end.x.dp.toPx()
                val endY = connection.end.y.dp.toPx()
                // Both control points share the horizontal midpoint, so each curve leaves and
                // enters its nodes horizontally. For example, start (0, 0) and end (100, 50) give
                // controls (50, 0) and (50, 50).
                val controlX = (startX + endX) / 2f
                val path = Path().apply {
                    moveTo(startX, startY)
                    cubicTo(controlX, startY, controlX, endY, endX, endY)
                }
                drawPath(
                    path = path,
                    color = colors.accent.copy(alpha = 0.4f),
                    style = stroke,
                )
            }
        }
        // key(placement.id) ties each node's composed state to its id, so nodes appearing or
        // disappearing on expand and collapse do not reuse another node's state.
        layout.nodes.forEach { placement ->
            key(placement.id) {
                val node = placement.node
                val root = placement.depth == 0
                // Nodes are 216 x 110 dp, centered on their placement.
                MapNode(
                    node = node,
                    root = root,
                    selected = placement.id == selectedNodeId,
                    expanded = placement.id in expandedNodeIds,
                    onSelect = { onSelectNode(placement.id) },
                    onToggle = {
                        onExpandedChange(expandedNodeIds.toggled(placement.id))
                    },
                    modifier = Modifier
                        .offset(
                            x = (placement.center.x - 108f).dp,
                            y = (placement.center.y - 55f).dp,
                        )
                        .size(
                            width = MindMapTreeLayout.NODE_WIDTH.dp,
                            height = MindMapTreeLayout.NODE_HEIGHT.dp,
                        ),
                )
            }
        }
    }
}

/**
 * One node card. Selecting and toggling are separate touch targets: the text column selects, and
 * the optional branch button expands or collapses, so tapping the arrow does not select.
 */
@Composable
private fun MapNode(
    node: SummaryMindMapNode,
    root: Boolean,
    selected: Boolean,
    expanded: Boolean,
    onSelect: () -> Unit,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val shape = RoundedCornerShape(RalvoliaRadius.md)
    // The root gets a tinted fill. Selection thickens the border to 2 dp and switches it to the
    // accent color.
    Row(
        modifier = modifier
            .clip(shape)
            .background(if (root) colors.accent.copy(alpha = 0.1f) else colors.surface)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) colors.accent else colors.border,
                shape = shape,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable(role = Role.Button, onClick = onSelect)
                .padding(start = RalvoliaSpacing.sm, top = RalvoliaSpacing.sm, bottom = RalvoliaSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs, Alignment.CenterVertically),
        ) {
            Text(
                text = node.title,
                style = DetailTextStyles.body,
                color = colors.contentPrimary,
                fontWeight = if (root) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // A node linked to an action item gets an extra footnote label under its title.
            if (node.actionItemKey != null) {
                Text(
                    text = stringResource(R.string.recordings_mindmap_action_node),
                    style = DetailTextStyles.footnote,
                    color = colors.contentSecondary,
                )
            }
        }
        // The branch button appears only when children is neither null nor empty.
        if (!node.children.isNullOrEmpty()) {
            BranchButton(node.title, expanded, onToggle)
        }
    }
}

/**
 * A 48 dp toggle whose spoken label includes the node title and whose state description says
 * expanded or collapsed. The icon has no description of its own, because the Box carries the
 * semantics.
 */
@Composable
private fun BranchButton(title: String, expanded: Boolean, onToggle: () -> Unit) {
    val expandLabel = stringResource(
        if (expanded) R.string.recordings_mindmap_collapse_branch else R.string.recordings_mindmap_expand_branch,
        title,
    )
    val stateLabel = stringResource(
        if (expanded) R.string.recordings_mindmap_expanded else R.string.recordings_mindmap_collapsed,
    )
    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable(role = Role.Button, onClick = onToggle)
            .semantics {
                contentDescription = expandLabel
                stateDescription = stateLabel
            },
        contentAlignment = Alignment.Center,
    ) {
        // The right arrow is auto-mirrored, so it points toward the child side in right-to-left
        // layouts too.
        Icon(
            imageVector = if (expanded) {
                Icons.Filled.KeyboardArrowDown
            } else {
                Icons.AutoMirrored.Filled.KeyboardArrowRight
            },
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = RalvoliaTheme.colors.contentPrimary,
        )
    }
}

/**
 * Lists layout.nodes in their list order as a scrollable column, indenting each row by depth. It
 * shares the selection and toggle callbacks with the map but shows no selection highlight.
 */
@Composable
private fun Outline(
    layout: MindMapTreeLayout,
    expandedNodeIds: Set<String>,
    onSelectNode: (String) -> Unit,
    onExpandedChange: (Set<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(vertical = RalvoliaSpacing.xs),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
    ) {
        layout.nodes.forEach { placement ->
            key(placement.id) {
                // Indentation is 12 dp per level, capped at depth 4; for example, depth 6 indents
                // 48 dp. IntrinsicSize.Min gives the row a definite height for the accent bar to
                // fill.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min)
                        .padding(start = (minOf(placement.depth, 4) * 12).dp),
                    horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A 2 dp accent bar that stretches to the row's height through fillMaxHeight.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .width(2.dp)
                            .background(colors.accent.copy(alpha = 0.35f)),
                    )
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .clickable(
                                role = Role.Button,
                                onClick = { onSelectNode(placement.id) },
                            ),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            text = placement.node.title,
                            style = DetailTextStyles.body,
                            color = colors.contentPrimary,
                            fontWeight = if (placement.depth == 0) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                    if (!placement.node.children.isNullOrEmpty()) {
                        BranchButton(
                            title = placement.node.title,
                            expanded = placement.id in expandedNodeIds,
                            onToggle = {
                                onExpandedChange(expandedNodeIds.toggled(placement.id))
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Tool row, horizontally scrollable so it never clips on narrow screens. Zoom and Fit appear only
 * in map mode; collapse all, expand all and the optional outline toggle appear in both modes.
 */
@Composable
private fun Controls(
    document: SummaryMindMap,
    usesOutline: Boolean,
    showsOutlineToggle: Boolean,
    showsOutline: Boolean,
    onShowsOutlineChange: (Boolean) -> Unit,
    onExpandedChange: (Set<String>) -> Unit,
    onZoom: (Float) -> Unit,
    onFit: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!usesOutline) {
            val zoomOut = stringResource(R.string.recordings_mindmap_zoom_out)
            // The factors 0.8 and 1.25 multiply to 1, so one zoom out followed by one zoom in
            // returns to the starting zoom, ignoring any clamping the viewport applies.
            Tool(zoomOut, DetailIcons.zoomOut, onClick = { onZoom(0.8f) })
            val zoomIn = stringResource(R.string.recordings_mindmap_zoom_in)
            Tool(zoomIn, DetailIcons.zoomIn, onClick = { onZoom(1.25f) })
            Box(
                modifier = Modifier
                    .widthIn(min = 48.dp)
                    .heightIn(min = 48.dp)
                    .clickable(
                        role = Role.Button,
                        onClick = onFit,
                    )
                    .padding(horizontal = RalvoliaSpacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.recordings_mindmap_fit),
                    style = DetailTextStyles.callout,
                    color = colors.accent,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        val collapseAll = stringResource(R.string.recordings_mindmap_collapse_all)
        Tool(
            label = collapseAll,
            icon = DetailIcons.collapseAll,
            onClick = { onExpandedChange(setOf(document.root.id)) },
        )
        val expandAll = stringResource(R.string.recordings_mindmap_expand_all)
        // Expanding all hands over the document's branchIds as the whole new set.
        Tool(
            label = expandAll,
            icon = DetailIcons.expandAll,
            onClick = { onExpandedChange(document.branchIds) },
        )
        // The toggle is hidden when accessibility forces the outline. Its label and icon name the
        // mode the tap switches to, not the current one.
        if (showsOutlineToggle) {
            val toggleLabel = stringResource(
                if (showsOutline) R.string.recordings_mindmap_show_map else R.string.recordings_mindmap_show_outline,
            )
            Tool(
                label = toggleLabel,
                icon = if (showsOutline) DetailIcons.map else DetailIcons.outline,
                onClick = { onShowsOutlineChange(!showsOutline) },
            )
        }
    }
}

/**
 * A 48 dp icon button. The label becomes the content description and the icon is drawn
 * decoratively in the accent color.
 */
@Composable
fun Tool(label: String, icon: ImageVector, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = RalvoliaTheme.colors.accent,
        )
    }
}

/**
 * Reports whether the outline should be forced. It tracks touch exploration live through a
 * listener and reads the font scale from the current density, so changes to either recompose the
 * caller.
 */
@Composable
private fun rememberPrefersOutline(): Boolean {
    val context = LocalContext.current
    val fontScale = LocalDensity.current.fontScale
    // getSystemService can return null, which is why every later use goes through a safe call. A
    // null manager counts as touch exploration off.
    val accessibilityManager = remember(context) {
        context.getSystemService(AccessibilityManager::class.java)
    }
    // The state is seeded from the current setting so the first frame is already correct, before
    // the listener reports any change.
    val talkBackState = remember(accessibilityManager) {
        mutableStateOf(accessibilityManager?.isTouchExplorationEnabled == true)
    }
    // The listener is registered once per manager and removed on dispose, so a new context swaps
    // it cleanly.
    DisposableEffect(accessibilityManager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener {
            talkBackState.value = it
        }
        accessibilityManager?.addTouchExplorationStateChangeListener(listener)
        onDispose {
            accessibilityManager?.removeTouchExplorationStateChangeListener(listener)
        }
    }
    // For example, a font scale of 1.3 with touch exploration off returns false, while a font
    // scale of 1.5 returns true.
    return talkBackState.value || fontScale >= 1.5f
}

/**
 * Returns a new set with id removed if it is present, or added if not; the receiver is left
 * unchanged. For example, {a, b}.toggled(b) gives {a}, and {a}.toggled(c) gives {a, c}.
 */
private fun Set<String>.toggled(id: String): Set<String> {
    return if (contains(id)) minus(id) else plus(id)
}

/**
 * Padding on each side of the diagram. It is added twice both in the viewport's content size and
 * in Diagram's Box, so those two sizes agree.
 */
private val DiagramPadding = 8.dp
/**
 * Bounds applied to the first automatic fit; in this file, Fit and gesture zooms do not pass
 * through them.
 */
private const val MIN_ZOOM = 0.001f
private const val MAX_ZOOM = 1.8f
