/*
 * Encrypts string values with an AES key kept in the Android Keystore under a single alias. The IV
 * and the ciphertext are stored as Base64 in private preferences under "<key>.iv" and
 * "<key>.data". set encrypts with a fresh IV each time, get reads both entries back and decrypts
 * them, and delete removes the pair. secret_key creates the key on first use and reuses it
 * afterwards.
 */
package education.poly.tutor.auth

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES-GCM wrapper whose key is held in the Android Keystore. */
object Keystore {
    private const val prefs_name = "tutor_secure"
    private const val key_alias = "tutor_session"

    fun set(context: Context, key: String, value: String) {
        // No IV is passed in, so the provider chooses one, and it is read back from cipher.iv for
        // storage.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret_key())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // Both entries are written in one edit, so the IV and the ciphertext stay paired.
        prefs(context).edit()
            .putString("$key.iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("$key.data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .apply()
    }

    fun get(context: Context, key: String): String? {
        val prefs = prefs(context)
        // If either entry is missing, get returns null.
        val iv = prefs.getString("$key.iv", null) ?: return null
        val data = prefs.getString("$key.data", null) ?: return null
        // Any failure, such as a lost key or altered data, gives null, which AuthStore treats as
        // having no token.
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                secret_key(),
                GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)),
            )
            String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    fun delete(context: Context, key: String) {
        prefs(context).edit().remove("$key.iv").remove("$key.data").apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)

    private fun secret_key(): SecretKey {
        // The AndroidKeyStore must be loaded before any key can be read from it.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(key_alias, null) as? SecretKey)?.let { return it }
        // The generated key is limited to GCM with no padding, matching the "AES/GCM/NoPadding"
        // transformation that set and get use.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                key_alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }
}
