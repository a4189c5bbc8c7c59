package com.data.appinspect.insights.storage

/**
 * Recognises an EncryptedSharedPreferences file by the entries that hold its Tink keysets.
 */
internal object AppInspectEncryptedPreferences {
    private val keysetKeys =
        setOf(
            "__androidx_security_crypto_encrypted_prefs_key_keyset__",
            "__androidx_security_crypto_encrypted_prefs_value_keyset__",
        )

    fun isKeysetKey(key: String): Boolean = key in keysetKeys

    fun isEncrypted(keys: Set<String>): Boolean = keys.any(::isKeysetKey)
}
