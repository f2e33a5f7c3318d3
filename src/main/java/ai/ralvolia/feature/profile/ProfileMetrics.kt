package ai.ralvolia.feature.profile

import androidx.compose.ui.unit.dp

/** Shared metrics for the "Mein Profil" screens. */
object ProfileMetrics {
  /** Fixed leading-icon box width for settings rows. */
  val settingsIconBox = 32.dp

  /** About-hero app icon size. */
  val aboutIconSize = 88.dp
}
