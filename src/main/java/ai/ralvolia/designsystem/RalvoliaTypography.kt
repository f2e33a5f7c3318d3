/*
 * Maps the app's text styles onto Material typography roles and builds display heading styles.
 * Headings use a variable font whose optical size follows the requested size, except under a
 * Chinese locale, which falls back to the default family.
 */
package ai.ralvolia.designsystem

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Starts from Material's defaults and replaces seven roles; bodyLarge keeps its default style but
 * is resized to 17sp on a 22sp line, and any role not named keeps Material's value.
 */
val RalvoliaMaterialTypography =
    Typography().run {
        copy(
            headlineLarge = RalvoliaTextStyles.screenTitle,
            headlineMedium = RalvoliaTextStyles.detailTitle,
            titleMedium = RalvoliaTextStyles.cardTitle,
            bodyLarge = bodyLarge.copy(fontSize = 17.sp, lineHeight = 22.sp),
            bodyMedium = RalvoliaTextStyles.body,
            bodySmall = RalvoliaTextStyles.secondary,
            labelSmall = RalvoliaTextStyles.caption,
        )
    }

@Composable
fun ralvoliaDisplayHeading(sizeSp: Int): TextStyle {
    // Only the first configured locale is checked, so Chinese listed as a secondary locale still
    // gets the custom font.
    val isChinese =
        LocalConfiguration.current.locales[0].language == "zh"
    // Cached per size and locale so the family is not rebuilt on every recomposition; for example,
    // a size of 32 sets the optical size axis to 32.
    val fontFamily =
        remember(sizeSp, isChinese) {
            if (isChinese) FontFamily.Default else frauncesFamily(opticalSize = sizeSp.toFloat())
        }
    return TextStyle(
        fontFamily = fontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = sizeSp.sp,
    )
}

/**
 * The weight axis is fixed at 500 to match FontWeight.Medium, and only the optical size varies
 * with the caller.
 */
private fun frauncesFamily(opticalSize: Float): FontFamily =
    FontFamily(
        Font(
            resId = R.font.fraunces,
            weight = FontWeight.Medium,
            variationSettings =
                FontVariation.Settings(
                    FontVariation.Setting("wght", 500f),
                    FontVariation.Setting("SOFT", 70f),
                    FontVariation.Setting("WONK", 0f),
                    FontVariation.Setting("opsz", opticalSize),
                ),
        ),
    )
