/*
 * Holds the Recording Detail page's observable UI state and a Saver that flattens the kept fields
 * into an eight-slot list, which restore reads back by index. syncMindMap aligns selection and
 * expansion with whichever document is shown. clearForSessionEnd drops mind-map, scrub and dialog
 * state. forMindMap builds a state already matched to a given document.
 */
package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.network.models.SummaryMindMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/**
 * Saveable Recording Detail UI state.
 *
 * Only the section, summary expansion, mind-map selection and expansion,
 * the mind map's revision and the outline flags are saved; confirmation
 * dialogs and the scrub position are transient.
 *
 * Selection and expansion are scoped to the rendered mind map's own
 * `sourceRevision`: switching to a document with a different revision
 * clears the selection and resets expansion to the root node.
 */
internal class RecordingDetailPageState(
    section: DetailSection = DetailSection.Overview,
    summaryExpanded: Boolean = false,
    mindMapFullScreen: Boolean = false,
    selectedNodeId: String? = null,
    expandedNodeIds: Set<String> = emptySet(),
    mindMapRevision: String? = null,
    inlineOutline: Boolean = false,
    fullScreenOutline: Boolean = false,
    confirmsResummarize: Boolean = false,
    showsManualConfirmation: Boolean = false,
) {
    var section by mutableStateOf(section)
    var summaryExpanded by mutableStateOf(summaryExpanded)
    var mindMapFullScreen by mutableStateOf(mindMapFullScreen)
    var selectedNodeId: String? by mutableStateOf(selectedNodeId)
    var expandedNodeIds by mutableStateOf(expandedNodeIds)
    var inlineOutline by mutableStateOf(inlineOutline)
    var fullScreenOutline by mutableStateOf(fullScreenOutline)
    var confirmsResummarize by mutableStateOf(confirmsResummarize)
    var showsManualConfirmation by mutableStateOf(showsManualConfirmation)
    /**
     * Not a constructor parameter and not saved, so it starts as null and is null again after
     * restore.
     */
    var scrubPositionMs: Long? by mutableStateOf(null)

    /**
     * Only the constructor, syncMindMap and clearForSessionEnd change it, so the stored revision
     * always matches the one selection and expansion were reset for.
     */
    var mindMapRevision: String? by mutableStateOf(mindMapRevision)
        private set

    /**
     * Returns early when revisions match, so the user's selection survives recomposition with the
     * same document. Example: stored "r1" and a document with "r2" clears selection and expands
     * only the root. A null document after "r1" stores null and empties expansion.
     */
    fun syncMindMap(document: SummaryMindMap?) {
        val revision = document?.sourceRevision
        if (revision == mindMapRevision) return
        mindMapRevision = revision
        selectedNodeId = null
        expandedNodeIds = document?.let { setOf(it.root.id) } ?: emptySet()
    }

    /**
     * Section, summary expansion and both outline flags are left as they are. Because the revision
     * becomes null, the next syncMindMap with any document that has a revision re-expands its
     * root.
     */
    fun clearForSessionEnd() {
        mindMapFullScreen = false
        selectedNodeId = null
        expandedNodeIds = emptySet()
        mindMapRevision = null
        scrubPositionMs = null
        confirmsResummarize = false
        showsManualConfirmation = false
    }

    companion object {
        /**
         * Slot order in save must match the indices in restore. The set is copied into an
         * ArrayList so it can be saved as a list. Section is saved by enum name, so valueOf fails
         * on restore if that constant is renamed. Both confirmation flags are not saved and
         * restore as false.
         */
        val Saver: Saver<RecordingDetailPageState, Any> = listSaver(
            save = {
                listOf(
                    it.section.name,
                    it.summaryExpanded,
                    it.mindMapFullScreen,
                    it.selectedNodeId,
                    ArrayList(it.expandedNodeIds),
                    it.mindMapRevision,
                    it.inlineOutline,
                    it.fullScreenOutline,
                )
            },
            restore = {
                @Suppress("UNCHECKED_CAST")
                val expanded = it[4] as List<String>
                RecordingDetailPageState(
                    section = DetailSection.valueOf(it[0] as String),
                    summaryExpanded = it[1] as Boolean,
                    mindMapFullScreen = it[2] as Boolean,
                    selectedNodeId = it[3] as String?,
                    expandedNodeIds = expanded.toSet(),
                    mindMapRevision = it[5] as String?,
                    inlineOutline = it[6] as Boolean,
                    fullScreenOutline = it[7] as Boolean,
                )
            },
        )

        /**
         * The revision is taken from the document, so a later syncMindMap with that same document
         * is a no-op and keeps the given expansion and selection. Summary expansion and both
         * confirmations start false.
         */
        fun forMindMap(
            document: SummaryMindMap,
            expanded: Set<String> = setOf(document.root.id),
            selectedNodeId: String? = null,
            section: DetailSection = DetailSection.Overview,
            fullScreen: Boolean = false,
            inlineOutline: Boolean = false,
            fullScreenOutline: Boolean = false,
        ) = RecordingDetailPageState(
            section = section,
            mindMapFullScreen = fullScreen,
            selectedNodeId = selectedNodeId,
            expandedNodeIds = expanded,
            mindMapRevision = document.sourceRevision,
            inlineOutline = inlineOutline,
            fullScreenOutline = fullScreenOutline,
        )
    }
}
