// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a plain in-memory key store
// and AES key generator under the provider name "AndroidKeyStore", for tests and the example only.
// It keeps keys in this JVM's memory, with none of a device's hardware protection.
package com.data.appinspect.stubs

import java.security.Provider
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey

/**
 * A java.security.Provider named "AndroidKeyStore" offering KeyStore.AndroidKeyStore and
 * KeyGenerator.AES, whose keys are shared by alias through this provider instance.
 */
class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for AndroidKeyStore") {
    private val secretKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(
            object : Service(this, "KeyStore", "AndroidKeyStore", AndroidKeyStoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AndroidKeyStoreSpi(keys = secretKeys)
            },
        )
        putService(
            object : Service(this, "KeyGenerator", "AES", AndroidKeyStoreKeyGeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AndroidKeyStoreKeyGeneratorSpi(keys = secretKeys)
            },
        )
    }
}
