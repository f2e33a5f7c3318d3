package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Pre-signed upload target: the client uploads the file bytes to [uploadUrl] and refers to
 * the upload by [fileKey]. [method], [headers], [fileUrl] and [filename] are optional.
 */
@Serializable
data class PresignResult(
    val uploadUrl: String,
    val fileKey: String,
    val method: String? = null,
    val headers: Map<String, String>? = null,
    val fileUrl: String? = null,
    val filename: String? = null,
) {
    // Leaves out the upload URL and headers so signed values don't end up in logs.
    override fun toString(): String = "PresignResult(fileKey=$fileKey, method=$method)"
}
