/*
 * Host stand-in for the device's key store (Robolectric has no AndroidKeyStore): a JCA provider
 * named "AndroidKeyStore" that keeps its keys in memory for the life of the test JVM's sandbox.
 * It serves what androidx.security's MasterKey and Tink call: the KeyStore (load, containsAlias,
 * getKey, deleteEntry) and the AES KeyGenerator initialised with a KeyGenParameterSpec, whose key
 * it files under the spec's alias. HostApplication installs it before the app's code runs.
 */
package fr.quatania.sos.host

import android.app.Application
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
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

/** The test host's Application: installs the key-store stand-in before anything else runs. */
class HostApplication : Application() {
    init {
        AndroidKeyStoreStandIn.install()
    }
}

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

    /**
     * Registers the provider once per sandbox; a provider left by another Robolectric sandbox
     * (another class loader) is replaced, since its classes cannot read this sandbox's specs.
     */
    fun install() {
        val current = Security.getProvider(NAME)
        if (current is HostKeyStoreProvider) return
        if (current != null) Security.removeProvider(NAME)
        Security.addProvider(HostKeyStoreProvider())
    }

    private class HostKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in of the Android key store") {
        init {
            putService(object : Service(this, "KeyStore", NAME, HostKeyStore::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = HostKeyStore()
            })
            putService(object : Service(this, "KeyGenerator", "AES", HostAesKeyGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = HostAesKeyGenerator()
            })
        }
    }

    private class HostAesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            val bytes = ByteArray(spec.keySize / 8).also(random::nextBytes)
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it to Date() }
        }
    }

    private class HostKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second

        // Keys come only from the key generator here: no imported keys, no certificates, nothing
        // written out.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }
}
