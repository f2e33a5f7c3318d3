/*
 * Derives fixed motion and appearance values for one piece from its index alone, so the same index
 * always yields the same piece. Each value hashes the index through a sine with its own salt and
 * scales the result into that value's range.
 */
package ai.ralvolia.designsystem

import androidx.compose.ui.graphics.Color
import kotlin.math.floor
import kotlin.math.sin

internal class ShowerPiece(private val index: Int) {
    /**
     * Multiples of 8 are Bloom, other multiples of 4 are Curl, and the rest are Petal; the 8 check
     * must come first because every multiple of 8 is also a multiple of 4.
     */
    val kind: PieceKind =
        when {
            index % 8 == 0 -> PieceKind.Bloom
            index % 4 == 0 -> PieceKind.Curl
            else -> PieceKind.Petal
        }
    /**
     * For example, index 5 gives (35 + 1) % 4 = 0.
     */
    val color: Color = Palette[(index * 7 + index / 3) % 4]
    val delay: Double
    val launchOffset: Double
    val launchHeightOffset: Double
    private val fan: Double
    val lateralSpeed: Double
    val upwardSpeed: Double
    val gravity: Double
    val flutter: Double
    val phase: Double
    val scale: Double
    val spin: Double

    init {
        delay = unit(2.1) * 0.72
        launchOffset = (unit(8.4) - 0.5) * 48.0
        launchHeightOffset = (unit(13.4) - 0.5) * 60.0
        // Spreads indices 0 to 29 evenly from -1 to 1, so pieces fan out to both sides; index 0
        // gives -1 and index 29 gives 1.
        fan = (index / 29.0 - 0.5) * 2.0
        lateralSpeed = fan * (110.0 + unit(4.7) * 70.0)
        upwardSpeed = -(30.0 + unit(5.2) * 120.0)
        gravity = 135.0 + unit(3.7) * 105.0
        flutter = 7.0 + unit(6.4) * 8.0
        phase = unit(9.3) * Math.PI * 2.0
        scale = 0.55 + unit(11.8) * 0.43
        spin = (unit(14.2) - 0.5) * 170.0
    }

    // Deterministic pseudo-random value in [0, 1) derived from the index and a salt.
    private fun unit(salt: Double): Double {
        val raw = sin((index + 1) * 12.9898 + salt) * 43758.5453
        return raw - floor(raw)
    }
}
