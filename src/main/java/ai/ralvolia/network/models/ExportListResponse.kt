/*
 * Serializable response that carries a list of export task snapshots and an optional ok flag.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ExportListResponse(
    val ok: Boolean? = null,
    val exports: List<ExportTaskSnapshot>
)
