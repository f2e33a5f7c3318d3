/*
 * Deletes the recorded clip's file and reports whether deletion succeeded.
 */
package ai.ralvolia.feature.todo

import ai.ralvolia.audio.VoiceClip

internal fun deleteClipFile(clip: VoiceClip): Boolean = clip.file.delete()
