/*
 * Encrypts string secrets with an AES-256 GCM key kept in the Android Keystore and saves them in
 * private SharedPreferences as Base64 IV and Base64 ciphertext joined by a colon. Every read and
 * write calls key(), which fetches the key by alias or creates it, so the first write generates
 * it. A read that cannot be split, decoded or decrypted deletes that entry and returns null. A
 * failed write stores nothing. The three public methods are synchronized on the instance, so
 * reads, writes and removals never interleave.
 */
package ai.ralvolia.appcore

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class KeystoreSecretStore(
    context: Context,
    preferencesName: String = "ralvolia_secrets",
    private val keyAlias: String = "ai.ralvolia.secrets",
) : SecretStoring {

    /**
     * Only the application context is kept, so the store does not hold on to a caller's Activity.
     */
    private val preferences = context.applicationContext
        .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    @Synchronized
    override fun string(forKey: String): String? {
        val encoded = preferences.getString(forKey, null) ?: return null
        return runCatching {
            // With limit 2, only the first colon splits the value, and NO_WRAP Base64 never
            // contains a colon. A value with no colon yields one part, so parts[1] throws, which
            // sends the entry to the removal branch.
            val parts = encoded.split(SEPARATOR, limit = 2).map { value ->
                Base64.decode(value, Base64.NO_WRAP)
            }
            val iv = parts[0]
            val ciphertext = parts[1]
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // TAG_BITS must match the tag length added during encryption. If the tag check fails,
            // doFinal throws, and that case also removes the entry.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(TAG_BITS, iv),
            )
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        }.getOrElse {
            // Unreadable entries are dropped.
            preferences.edit().remove(forKey).apply()
            null
        }
    }

    @Synchronized
    override fun set(value: String, forKey: String) {
        // Failures are ignored; nothing is stored in that case.
        runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the cipher generates one. It is read back from cipher.iv after
            // encryption and stored in front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            val encoded = "${
                Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            }$SEPARATOR${Base64.encodeToString(ciphertext, Base64.NO_WRAP)}"
            // commit writes synchronously here, while the cleanup in string() uses apply.
            preferences.edit().putString(forKey, encoded).commit()
        }
    }

    @Synchronized
    override fun remove(forKey: String) {
        preferences.edit().remove(forKey).commit()
    }

    private fun key(): SecretKey {
        // AndroidKeyStore must be loaded, with a null parameter, before getKey can be called.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        // GCM with no padding matches TRANSFORMATION; Cipher.init rejects a key whose allowed
        // modes or paddings do not match.
        val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        val spec = KeyGenParameterSpec.Builder(keyAlias, purposes)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        // The generated key is stored under keyAlias, so later calls find it with getKey.
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
            init(spec)
            generateKey()
        }
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val SEPARATOR = ":"
        const val TAG_BITS = 128
    }
}
