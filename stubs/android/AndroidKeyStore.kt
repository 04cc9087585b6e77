// Stand-in for the phone's part: the "AndroidKeyStore" JCA provider, which Robolectric lacks. It holds
// the app's secret keys (auth/Keystore.kt asks it for one AES key) and keeps them in one file, named by
// the system property tutor.keystore, so that a second start of the app finds its key again. The host
// and the tests install it before the app starts.
package education.poly.tutor.stubs.android

import android.security.keystore.KeyGenParameterSpec
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Properties
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        private val keys = mutableMapOf<String, SecretKey>()
        private val file: File? get() = System.getProperty("tutor.keystore")?.let(::File)

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        }

        // Without a file the keys live as long as the process.
        @Synchronized fun load() {
            val f = file?.takeIf { it.exists() } ?: return
            keys.clear()
            val saved = Properties().apply { f.inputStream().use { load(it) } }
            for (alias in saved.stringPropertyNames()) {
                keys[alias] = SecretKeySpec(java.util.Base64.getDecoder().decode(saved.getProperty(alias)), "AES")
            }
        }

        @Synchronized fun put(alias: String, key: SecretKey?) {
            if (key == null) keys.remove(alias) else keys[alias] = key
            val f = file ?: return
            f.parentFile?.mkdirs()
            val saved = Properties()
            for ((a, k) in keys) saved.setProperty(a, java.util.Base64.getEncoder().encodeToString(k.encoded))
            f.outputStream().use { saved.store(it, null) }
        }

        @Synchronized fun get(alias: String): SecretKey? = keys[alias]
        @Synchronized fun aliases(): List<String> = keys.keys.toList()
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = load()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = get(alias)
        override fun engineContainsAlias(alias: String) = get(alias) != null
        override fun engineIsKeyEntry(alias: String) = get(alias) != null
        override fun engineDeleteEntry(alias: String) = put(alias, null)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(aliases())
        override fun engineSize() = aliases().size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            put(alias, key as SecretKey)
        /**
         * This stub takes raw bytes as an AES key, whereas the Android Keystore throws
         * KeyStoreException for a key given as bytes.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            put(alias, SecretKeySpec(key, "AES"))
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * This stub does nothing here, whereas the Android Keystore throws
         * UnsupportedOperationException on store.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }

    /** Makes an AES key and stores it under the spec's alias, as the real keystore does. */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")

        override fun engineGenerateKey(): SecretKey {
            // The key comes from SunJCE with its bytes readable, and put writes them to the
            // keystore file; a key the Android Keystore makes never exposes its material
            // (getEncoded gives null).
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(bits) }.generateKey()
            put(alias, key)
            return key
        }
    }
}
