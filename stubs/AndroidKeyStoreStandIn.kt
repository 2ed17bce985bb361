/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: an in-memory java.security
 * Provider named "AndroidKeyStore" with a KeyStore and an RSA KeyPairGenerator that takes a
 * KeyGenParameterSpec and stores the generated pair under its keystoreAlias. Tests and the start
 * command register it; the app never does.
 */
package com.briletec.iwsdevices.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val entries = Collections.synchronizedMap(LinkedHashMap<String, KeyPair>())
    private val provider = object : Provider(NAME, "1.0", "In-memory AndroidKeyStore stand-in") {
        init {
            putService(service("KeyStore", NAME) { Store() })
            putService(service("KeyPairGenerator", "RSA") { Generator() })
        }

        private fun service(type: String, algorithm: String, create: () -> Any) =
            object : Provider.Service(this, type, algorithm, "$type.$algorithm", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            }
    }

    /** Installs the provider; a copy left by another Robolectric sandbox is replaced. */
    fun register() {
        if (Security.getProvider(NAME) === provider) return
        Security.removeProvider(NAME)
        Security.addProvider(provider)
    }

    /** The certificate the real keystore keeps beside a key: here it only carries the public key. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key without checking, whereas a real certificate's verify throws when the
         * signature does not check out.
         */
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "KeyCertificate(${key.algorithm})"
        override fun getPublicKey() = key
    }

    private class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun generateKeyPair(): KeyPair {
            // The spec's key size and purposes are ignored, and every pair is 2048-bit RSA. The
            // real keystore takes the key size from the spec and limits use to its purposes.
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()
            entries[checkNotNull(alias) { "not initialized" }] = pair
            return pair
        }
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { KeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * No creation date here; the real keystore reports when the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
