/*
 * Sends the clip's file and zone to talk.previewVoice and returns its TalkPreview.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkPreview
import ai.ralvolia.audio.VoiceClip

private suspend fun TalkViewModel.previewClip(
    clip: VoiceClip,
    zone: String,
): TalkPreview = talk.previewVoice(clip.file, zone)
