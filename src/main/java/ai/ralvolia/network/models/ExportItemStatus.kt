/*
 * Serializable status of an export item, written on the wire as the lowercase rawValue of each
 * entry.
 */
package ai.ralvolia.network.models

import ai.ralvolia.network.FallbackEnumSerializer
import kotlinx.serialization.Serializable

@Serializable(with = ExportItemStatus.Serializer::class)
enum class ExportItemStatus(val rawValue: String) {
    QUEUED("queued"),
    PROCESSING("processing"),
    SUCCEEDED("succeeded"),
    FAILED("failed"),
    CANCELLED("cancelled"),
    UNKNOWN("unknown");

    /**
     * Builds the serializer from every entry, the rawValue lambda and UNKNOWN as the fallback.
     */
    object Serializer : FallbackEnumSerializer<ExportItemStatus>(
        serialName = "ExportItemStatus",
        entries = entries,
        rawValue = { it.rawValue },
        fallback = UNKNOWN
    )
}
