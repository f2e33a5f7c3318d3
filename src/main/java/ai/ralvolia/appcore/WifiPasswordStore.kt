/*
 * Caches Wi-Fi passwords in one SharedPreferences string holding a JSON object that maps SSID to
 * password. Each read decodes the whole object, and each save decodes it, edits it and re-encodes
 * it. SSIDs are trimmed first, so " Home " and "Home" share one entry, and a blank SSID is never
 * read or stored.
 */
package ai.ralvolia.appcore

import android.content.Context
import android.content.SharedPreferences

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Small local cache of Wi-Fi passwords, keyed by trimmed SSID. */
class WifiPasswordStore(
    private val preferences: SharedPreferences,
) {
    fun password(ssid: String): String? {
        val normalizedSsid = normalizedSsid(ssid)
        if (normalizedSsid.isEmpty()) return null
        return passwords()[normalizedSsid]
    }

    fun save(password: String, ssid: String) {
        val normalizedSsid = normalizedSsid(ssid)
        if (normalizedSsid.isEmpty()) return
        val credentials = passwords().toMutableMap()
        // An empty password deletes the SSID's entry instead of storing an empty string.
        if (password.isEmpty()) credentials.remove(normalizedSsid) else credentials[normalizedSsid] = password
        preferences.edit()
            .putString(STORAGE_KEY, Json.encodeToString(PASSWORDS, credentials))
            .apply()
    }

    /**
     * A missing key, a non-string value under the key or undecodable JSON each yield an empty map,
     * so the next save replaces the stored object with only the new entry.
     */
    private fun passwords(): Map<String, String> {
        val raw = try {
            preferences.getString(STORAGE_KEY, null)
        } catch (_: ClassCastException) {
            null
        } ?: return emptyMap()
        return try {
            Json.decodeFromString(PASSWORDS, raw)
        } catch (_: SerializationException) {
            emptyMap()
        } catch (_: IllegalArgumentException) {
            emptyMap()
        }
    }

    private fun normalizedSsid(ssid: String): String = ssid.trim()

    companion object {
        const val PREFERENCES_NAME: String = "ralvolia.provisioning"
        const val STORAGE_KEY: String = "ralvolia.provisioning.wifiPasswords.v1"
        private val PASSWORDS = MapSerializer(String.serializer(), String.serializer())

        fun create(context: Context): WifiPasswordStore = WifiPasswordStore(
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
        )
    }
}
