package com.data.appinspect.insights.storage

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Opens an EncryptedSharedPreferences file with the default master key to read its plain entries.
 */
internal object AppInspectEncryptedPreferencesReader {
    /**
     * Returns the decrypted entries, or null when the file can't be opened: no keystore, another
     * master key or a broken keyset.
     */
    fun readDecryptedEntries(
        context: Context,
        fileName: String,
    ): Map<String, Any?>? =
        runCatching {
            EncryptedSharedPreferences
                .create(
                    context,
                    fileName,
                    MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                ).all
        }.getOrNull()
}
