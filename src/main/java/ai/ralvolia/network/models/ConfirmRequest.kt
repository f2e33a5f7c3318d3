/*
 * Holds a recording's file details and descriptive metadata as one serializable value object.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization requires every field when decoding.
 */
@Serializable
data class ConfirmRequest(
    val recordingId: String,
    val fileKey: String,
    val filename: String,
    val contentType: String,
    val size: Long,
    val durationSeconds: Double,
    val category: String,
    val title: String,
    val recordedAt: String,
    val originalFilename: String
)
