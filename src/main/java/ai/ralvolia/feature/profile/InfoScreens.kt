/*
 * Builds the profile section's information pages (privacy and security, about, and device
 * recordings) with Jetpack Compose. The privacy and about screens describe their content as lists
 * of InfoItem values and pass them to InfoPage, which draws a header, an optional image and one
 * card per item inside ProfilePage. AboutRoute reads the installed package's version name and code
 * and formats them into the version text for AboutContent. Icons travel as lambdas that are called
 * when each card draws, while titles and messages are resolved to strings as the list is built.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietPageHeader
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.core.content.pm.PackageInfoCompat

@Composable
fun PrivacySecurityContent(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Items appear in list order: tokens, then Wi-Fi, then recordings.
    InfoPage(
        title = stringResource(R.string.profile_privacy_title),
        subtitle = stringResource(R.string.profile_privacy_subtitle),
        items = listOf(
            item(
                ProfileIcons.lockShield,
                R.string.profile_privacy_tokens_title,
                R.string.profile_privacy_tokens_message,
            ),
            item(
                ProfileIcons.wifi,
                R.string.profile_privacy_wifi_title,
                R.string.profile_privacy_wifi_message,
            ),
            item(
                ProfileIcons.mic,
                R.string.profile_privacy_recordings_title,
                R.string.profile_privacy_recordings_message,
            ),
        ),
        onBack = onBack,
        modifier = modifier,
    )
}

@Composable
fun AboutContent(
    version: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The version row is built with InfoItem directly because its message is the runtime version
    // string rather than a resource ID, so the item helper can't be used.
    InfoPage(
        title = stringResource(R.string.profile_about_title),
        subtitle = stringResource(R.string.profile_about_subtitle),
        headerImage = painterResource(R.drawable.profile_app_icon),
        items = listOf(
            InfoItem(
                { profilePainter(ProfileIcons.app) },
                stringResource(R.string.profile_about_version_title),
                version,
            ),
            item(
                ProfileIcons.globe,
                R.string.profile_about_environment_title,
                R.string.profile_about_environment_value,
            ),
        ),
        onBack = onBack,
        modifier = modifier,
    )
}

@Composable
fun AboutRoute(onBack: () -> Unit) {
    val context = LocalContext.current
    // Falls back to an empty version name and code 0 when the package info can't be read.
    val packageInfo = remember(context) {
        runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName can be null, so orEmpty turns it into an empty string. PackageInfoCompat
            // returns the version code as a Long on every API level. For example, name "1.2" and
            // code 12 give the pair ("1.2", 12L).
            info.versionName.orEmpty() to PackageInfoCompat.getLongVersionCode(info)
        }.getOrDefault("" to 0L)
    }
    // Both parts of the pair fill the format arguments of profile_about_version_value in order:
    // first the name, then the code.
    AboutContent(
        version = stringResource(
            R.string.profile_about_version_value,
            packageInfo.first,
            packageInfo.second,
        ),
        onBack = onBack,
    )
}

@Composable
fun GatedDeviceRecordingsContent(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike InfoPage, this page centres its content horizontally and shows a fixed composable
    // instead of a list of cards.
    ProfilePage(
        onBack = onBack,
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = ComposableSingletonsInfoScreensKt.deviceRecordingsPage,
    )
}

@Composable
fun InfoPage(
    title: String,
    subtitle: String,
    items: List<InfoItem>,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    headerImage: Painter? = null,
) {
    // Read once outside the page lambda, so every card below uses the same theme colors.
    val colors = RalvoliaTheme.colors
    ProfilePage(onBack = onBack, modifier = modifier) {
        QuietPageHeader(title = title, subtitle = subtitle)
        // Only AboutContent passes an image; the privacy page leaves it null and shows just the
        // header.
        if (headerImage != null) {
            Image(
                painter = headerImage,
                contentDescription = null,
                modifier = Modifier
                    .size(ProfileMetrics.aboutIconSize)
                    .clip(RoundedCornerShape(RalvoliaRadius.lg)),
                contentScale = ContentScale.Fit,
            )
        }
        // An empty list leaves only the header (and the image, if one is given).
        items.forEach { item ->
            QuietCard {
                // The description is null because the card's title text right after it already
                // names the item.
                Icon(
                    painter = item.icon(),
                    contentDescription = null,
                    modifier = Modifier.size(RalvoliaLayout.iconRegular),
                    tint = colors.accent,
                )
                Text(
                    text = item.title,
                    style = RalvoliaTextStyles.cardTitle,
                    color = colors.contentPrimary,
                )
                Text(
                    text = item.message,
                    style = RalvoliaTextStyles.body,
                    color = colors.contentSecondary,
                )
            }
        }
    }
}

/**
 * This must be called from composable code, because stringResource resolves the title and message
 * right away; the icon ID is only captured here and turned into a painter later, inside the card.
 */
@Composable
private fun item(icon: Int, title: Int, message: Int): InfoItem =
    InfoItem({ profilePainter(icon) }, stringResource(title), stringResource(message))
