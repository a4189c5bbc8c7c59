// Part of the in-memory AndroidKeyStore stand-in (see AndroidKeyStoreProvider): not a real keystore.
package com.data.appinspect.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.SecretKey

/**
 * Keeps SecretKeys by alias in memory; certificates and loading or storing are not supported.
 */
class AndroidKeyStoreSpi(
    private val keys: MutableMap<String, SecretKey>,
) : KeyStoreSpi() {
    /**
     * Reads and writes keys in the map that the provider shares with the key generator; unlike the
     * real AndroidKeyStore, which rejects a non-null stream passed to load or store, this stub
     * silently ignores it.
     */
    override fun engineGetKey(
        alias: String,
        password: CharArray?,
    ): Key? = keys[alias]

    override fun engineContainsAlias(alias: String): Boolean = alias in keys

    override fun engineSetKeyEntry(
        alias: String,
        key: Key,
        password: CharArray?,
        chain: Array<out Certificate>?,
    ) {
        keys[alias] = key as SecretKey
    }

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

    override fun engineSize(): Int = keys.size

    override fun engineIsKeyEntry(alias: String): Boolean = alias in keys

    override fun engineSetKeyEntry(
        alias: String,
        key: ByteArray,
        chain: Array<out Certificate>?,
    ) = Unit

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetCertificateEntry(
        alias: String,
        cert: Certificate,
    ) = Unit

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineStore(
        stream: OutputStream?,
        password: CharArray?,
    ) = Unit

    override fun engineLoad(
        stream: InputStream?,
        password: CharArray?,
    ) = Unit
}
