// Stands in for the phone's microphone under Robolectric: a shadow of MediaRecorder that "hears"
// a steady 440 Hz tone for as long as the recording runs and, on stop(), writes that clip to the
// recorder's output file as 16-bit PCM at the configured sampling rate and channel count, in a WAV
// container (no AAC encoder runs on the JVM). The app's own VoiceClipRecorder runs unchanged on top.
// Use: @Config(shadows = [MicrophoneShadow::class]) and grant RECORD_AUDIO.
package ai.ralvolia.stubs.microphone

import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicrophoneShadow : ShadowMediaRecorder() {
    private var startedAtNanos = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAtNanos = System.nanoTime()
        // Like the platform recorder, the output file exists from the moment recording starts.
        File(outputPath).writeBytes(ByteArray(0))
    }

    @Implementation
    override fun stop() {
        // The platform recorder throws when stopped before anything was captured; so does this one.
        if (state != STATE_RECORDING) throw IllegalStateException("stop called in state $state")
        super.stop()
        val heardMillis = (System.nanoTime() - startedAtNanos) / 1_000_000
        File(outputPath).writeBytes(wav(heardMillis, audioSamplingRate.takeIf { it > 0 } ?: 8_000, audioChannels.coerceAtLeast(1)))
    }

    private fun wav(millis: Long, rate: Int, channels: Int): ByteArray {
        val frames = (rate * millis / 1000).toInt().coerceAtLeast(1)
        val dataSize = frames * channels * 2
        val out = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
        out.put("data".toByteArray()).putInt(dataSize)
        for (i in 0 until frames) {
            val sample = (sin(2 * PI * 440 * i / rate) * Short.MAX_VALUE * 0.3).toInt().toShort()
            repeat(channels) { out.putShort(sample) }
        }
        return out.array()
    }
}
