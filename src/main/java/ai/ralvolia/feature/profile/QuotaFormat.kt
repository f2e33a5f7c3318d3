package ai.ralvolia.feature.profile

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

/** Locale-aware number and size formatting for quota values. */
object QuotaFormat {

    /** One decimal below ten, whole numbers from ten up. */
    fun number(value: Double, locale: Locale): String {
        val formatter = NumberFormat.getNumberInstance(locale)
        // The threshold uses the raw value, so 9.96 shows as "10" and any negative value keeps one
        // decimal.
        formatter.maximumFractionDigits = if (value < 10.0) 1 else 0
        // Ties round to even: 2.25 gives "2.2" and 12.5 gives "12".
        formatter.roundingMode = RoundingMode.HALF_EVEN
        return formatter.format(value)
    }

    /**
     * Size in decimal units; zero is "0 KB", and a value below a thousand in magnitude is the
     * exact byte count. Larger values are scaled by 1000 until they fit the unit.
     */
    fun bytes(value: Long, locale: Locale): String {
        if (value == 0L) return "0 KB"
        if (abs(value) < 1000L) {
            return "${NumberFormat.getIntegerInstance(locale).format(value)} bytes"
        }

        // Unit and the maximum fraction digits shown for it.
        val units = listOf(
            "KB" to 0,
            "MB" to 1,
            "GB" to 2,
            "TB" to 2,
            "PB" to 2,
        )
        var index = 0
        // Example: 1,500,000 gives 1500 KB, then 1.5 MB; 999,999 is 999.999 KB, shown as "1,000
        // KB".
        var scaled = value / 1000.0
        // Scaling stops at PB, so 10^18 shows as "1,000 PB".
        while (abs(scaled) >= 1000.0 && index < units.lastIndex) {
            scaled /= 1000.0
            index++
        }
        val (suffix, fractionDigits) = units[index]
        val formatter = NumberFormat.getNumberInstance(locale)
        formatter.maximumFractionDigits = fractionDigits
        formatter.roundingMode = RoundingMode.HALF_EVEN
        return "${formatter.format(scaled)} $suffix"
    }
}
