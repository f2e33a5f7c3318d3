package ai.ralvolia.network.models

/**
 * Parses a `#rrggbb` hex string into an ARGB int (full alpha), or null if it
 * is missing or malformed.
 */
internal fun parseHexColor(hex: String?): Int? {
  val clean = hex?.trim()?.removePrefix("#") ?: return null
  if (clean.length != 6 || clean.any { Character.digit(it, 16) < 0 }) return null
  // Sets full alpha, so "336699" becomes 0xFF336699, which is negative as an Int.
  return (0xFF000000 or clean.toLong(16)).toInt()
}
