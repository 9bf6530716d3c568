/*
 * STAND-IN for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have. It
 * holds AES secret keys in this process's memory: a KeyStore of that name that answers for the
 * keys it holds, and an AES KeyGenerator that makes a key of the spec's size from a
 * KeyGenParameterSpec and keeps it under the spec's alias. `install()` registers it once.
 */
package financial.atomic.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the device key store") {
    init {
        put("KeyStore.$NAME", AndroidKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", AesKeyGeneratorSpi::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        internal val keys = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}

class AndroidKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreProvider.keys

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        keys[alias] = SecretKeySpec(key, "AES")
    }
    /**
     * Certificate entries are refused here, where the device key store accepts them.
     */
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("Only secret keys are held")
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    /**
     * With a spec that sets no key size, this stub makes 256-bit keys, where the device provider's
     * AES default is 128 bits.
     */
    private var keySize = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        random?.let { this.random = it }
    }

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        val spec = params as KeyGenParameterSpec
        alias = spec.keystoreAlias
        if (spec.keySize > 0) keySize = spec.keySize
        random?.let { this.random = it }
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        keySize = keysize
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        val bytes = ByteArray(keySize / 8).also { random.nextBytes(it) }
        // This key is a plain SecretKeySpec whose bytes getEncoded returns. Keys made by the
        // device AndroidKeyStore keep their material inside the key store and export no bytes.
        val key = SecretKeySpec(bytes, "AES")
        alias?.let { AndroidKeyStoreProvider.keys[it] = key }
        return key
    }
}
