/*
 * Implements TransactStorage and KeyValueStore on a SharedPreferences file, encrypting each value
 * with AES-GCM under a keystore-held key. The constructor launches a background job that loads or
 * creates the key and opens the preferences, and set and get suspend until it finishes. Each
 * logical key becomes two Base64 entries, ciphertext and IV.
 */
package financial.atomic.transact

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.annotation.Keep
import financial.atomic.bridge.KeyValueStore
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Stores key and value in SharedPreferences, encrypted by AndroidKeyStore-based AES master key.
 */
@Keep
class Storage internal constructor(
    context: Context,
    scope: CoroutineScope
): TransactStorage, KeyValueStore {
    /**
     * This completes normally only after the key and pref are assigned. Both lateinit fields must not be
     * used before it is awaited.
     */
    private val _ready = CompletableDeferred<Unit>()
    private lateinit var key: SecretKey
    private lateinit var pref: SharedPreferences

    init {
        // Key and preferences are prepared off the main thread; set/get wait for _ready, and fail
        // with the error when preparing failed or never ran.
        scope.launch(Dispatchers.IO) {
            key = getOrCreateKey()
            pref = context.getSharedPreferences(
                "financial.atomic.transact.secure_storage", Context.MODE_PRIVATE)
            _ready.complete(Unit)
        }.invokeOnCompletion { cause -> if (cause != null) _ready.completeExceptionally(cause) }
    }

    override suspend fun set(key: String, value: String?) {
        _ready.await()
        // Locking on the preferences object serializes set calls on this instance, so one call's
        // edit is finished before the next one starts.
        synchronized(pref) {
            pref.edit().apply {
                if (value != null) {
                    // No IV is passed to init, so the cipher makes a fresh one for each
                    // encryption; that IV is read back from cipher.iv and saved, because
                    // decryption needs it.
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    // The qualified name is needed because the key parameter, a String, shadows
                    // the SecretKey field.
                    cipher.init(Cipher.ENCRYPT_MODE, this@Storage.key)
                    val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
                    // For key "token" the entries become "token_data" and "token_iv"; the
                    // ciphertext includes the GCM authentication tag.
                    putString("${key}_data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    putString("${key}_iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                } else {
                    // A null value removes both halves of the pair, so a later get finds nothing
                    // and returns the default.
                    remove("${key}_data")
                    remove("${key}_iv")
                }
                apply()
            }
        }
    }

    override suspend fun get(key: String, default: String?): String? {
        _ready.await()
        return try {
            val dataStr = pref.getString("${key}_data", null) ?: return default
            // If either entry is missing, the pair is incomplete and the default is returned.
            val ivStr = pref.getString("${key}_iv", null) ?: return default
            val data = Base64.decode(dataStr, Base64.NO_WRAP)
            val iv = Base64.decode(ivStr, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length must match the tag that was produced at encryption, or
            // doFinal fails.
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, this.key, spec)
            val decrypted = cipher.doFinal(data)
            String(decrypted, Charsets.UTF_8)
        } catch (e: Exception) {
            // Any failure, such as bad Base64 or a failed tag check, returns the default instead
            // of throwing.
            default
        }
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // A keystore must be loaded before it can be queried.
        keyStore.load(null)
        val keyAlias = "_financial_atomic_transact_storage_mk_"
        val secretKeyEntry = keyStore.getEntry(keyAlias, null)

        if (secretKeyEntry != null) {
            // Reusing the existing entry keeps values that were stored earlier decryptable.
            return (secretKeyEntry as KeyStore.SecretKeyEntry).secretKey
        }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        // The 256-bit key is limited to GCM without padding, and generateKey stores it under the
        // alias.
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }
}
