/*
 * Deletes a clip's file, returning the Boolean that delete call gives.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.audio.VoiceClip

private fun deleteClipFile(clip: VoiceClip): Boolean = clip.file.delete()
