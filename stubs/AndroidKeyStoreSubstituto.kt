/*
 * Keys live in one static map shared by the keystore and the generator, so a key generated under
 * an alias is found by that alias.
 */
package com.obrarel.techinspecao.stubs

import android.security.keystore.KeyGenParameterSpec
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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Substituto do AndroidKeyStore do aparelho, que o Robolectric não tem: um provedor JCA com o nome
 * "AndroidKeyStore" (um KeyStore sobre um mapa e um gerador de chaves AES que lê o alias e o
 * tamanho do KeyGenParameterSpec), para que MasterKey(AES256_GCM) e EncryptedSharedPreferences
 * funcionem sem mudança. Registrado pela Bancada (testes e início), nunca pelo app.
 */
class AndroidKeyStoreSubstituto : Provider("AndroidKeyStore", "1.0", "Substituto do AndroidKeyStore (bancada de testes)") {
    init {
        put("KeyStore.AndroidKeyStore", Cofre::class.java.name)
        put("KeyGenerator.AES", GeradorAes::class.java.name)
    }

    class Cofre : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = CHAVES[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the current time on each call, unlike AndroidKeyStore, which reports when the
         * entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (CHAVES.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            CHAVES[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            CHAVES.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(CHAVES.keys.toList())
        override fun engineContainsAlias(alias: String) = CHAVES.containsKey(alias)
        override fun engineSize() = CHAVES.size
        override fun engineIsKeyEntry(alias: String) = CHAVES.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class GeradorAes : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            bits = keysize
        }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey {
            // Returns a SecretKeySpec with readable raw bytes and ignores the spec's purposes and
            // block modes, unlike AndroidKeyStore, whose keys cannot be exported and are limited
            // to those uses.
            val chave = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            alias?.let { CHAVES[it] = chave }
            return chave
        }
    }

    companion object {
        private val CHAVES = ConcurrentHashMap<String, SecretKey>()

        /** Põe o provedor na JVM; troca um registrado por outra sandbox do Robolectric. */
        @Synchronized fun registrar() {
            val atual = Security.getProvider("AndroidKeyStore")
            if (atual is AndroidKeyStoreSubstituto) return
            if (atual != null) Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreSubstituto())
        }
    }
}
