/*
 * Holds one draft's mutable state: a random id, optional coroutine jobs, screenshot bytes and a
 * share file.
 */
package ai.ralvolia.feature.feedback

import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job

class ComposerDraft {
    val draftId: UUID = UUID.randomUUID()
    var submitJob: Job? = null
    var photoJob: Job? = null
    var screenshotData: ByteArray? = null
    var shareFile: File? = null
}
