package ai.ralvolia.appcore

import ai.ralvolia.network.models.FocusTimeZoneResponse
import java.time.ZoneId

/**
 * The account's preferred time zone.
 * A null preference, or a blank or unparseable zone id, falls back to the device's default zone.
 */
fun accountZone(preference: FocusTimeZoneResponse?): ZoneId =
    preference?.timeZone?.takeIf(String::isNotBlank)
        ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        ?: ZoneId.systemDefault()
