// Part of the in-memory AndroidKeyStore stand-in (see AndroidKeyStoreProvider): not a real keystore.
package com.data.appinspect.stubs

import android.security.keystore.KeyGenParameterSpec
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Makes a fresh random AES key of the spec's keySize and keeps it under the spec's keystoreAlias.
 */
class AndroidKeyStoreKeyGeneratorSpi(
    private val keys: MutableMap<String, SecretKey>,
) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(
        params: AlgorithmParameterSpec,
        random: SecureRandom?,
    ) {
        spec = params as KeyGenParameterSpec
    }

    override fun engineInit(random: SecureRandom?) = Unit

    override fun engineInit(
        keysize: Int,
        random: SecureRandom?,
    ) = Unit

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "Not initialized with a KeyGenParameterSpec." }
        val bytes = ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes)
        return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
    }
}
