/*
 * Subclasses FileProvider without adding any members, so all behavior comes from FileProvider
 * itself.
 */
package ai.ralvolia.feature.recordings.list

import androidx.core.content.FileProvider

class RecordingsExportFileProvider : FileProvider()
