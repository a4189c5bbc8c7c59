/*
 * Checks how AppInspectStorageInsights treats an EncryptedSharedPreferences file, with a test
 * keystore provider registered around each test. Before each test, a file named vault is written
 * with the same master key and schemes that AppInspectEncryptedPreferencesReader uses. That lets
 * the inspector open the file while the provider is present. With the provider, entries are listed
 * decrypted and the keyset entries are hidden. Without it, the file is listed as opaque and can be
 * found only by name. Upserts and deletes are refused without touching the file.
 */
package com.data.appinspect.insights.storage

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.data.appinspect.stubs.AndroidKeyStoreProvider
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EncryptedPreferencesInsightsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun writeEncryptedFile() {
        // Added before the master key is built below; removeKeystore takes it out again by the
        // name AndroidKeyStore.
        Security.addProvider(AndroidKeyStoreProvider())
        // Uses the reader's exact parameters (an AES256_GCM master key, AES256_SIV for keys and
        // AES256_GCM for values), so the reader opens the file with the same key.
        EncryptedSharedPreferences
            .create(
                context,
                "vault",
                MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            ).edit()
            .putString("token", "abc")
            .putInt("pin", 1234)
            .putStringSet("roles", setOf("dev", "admin"))
            .putBoolean("on", true)
            .commit()
    }

    @After
    fun removeKeystore() {
        // Runs after every test, so no provider carries over into the next test; removing a
        // provider that is already gone does nothing.
        Security.removeProvider("AndroidKeyStore")
    }

    @Test
    fun listsDecryptedEntriesWithoutTheKeysets() {
        // Four decrypted entries, sorted by key, with the set sorted and joined by newlines, and
        // no keyset entries in the list.
        assertEquals(
            listOf(
                AppInspectSharedPreferencesFile(
                    name = "vault",
                    entries =
                        listOf(
                            AppInspectSharedPreferencesEntry(key = "on", type = AppInspectPreferenceType.BOOLEAN, value = "true"),
                            AppInspectSharedPreferencesEntry(key = "pin", type = AppInspectPreferenceType.INT, value = "1234"),
                            AppInspectSharedPreferencesEntry(key = "roles", type = AppInspectPreferenceType.STRING_SET, value = "admin\ndev"),
                            AppInspectSharedPreferencesEntry(key = "token", type = AppInspectPreferenceType.STRING, value = "abc"),
                        ),
                    encryption = AppInspectPreferencesEncryption.DECRYPTED,
                ),
            ),
            AppInspectStorageInsights.listSharedPreferences(context),
        )
    }

    @Test
    fun withoutTheKeystoreTheFileIsOpaqueAndFoundOnlyByItsName() {
        // With the provider gone, the reader can't open the file and returns null, so the file
        // falls back to ENCRYPTED_OPAQUE with no entries.
        Security.removeProvider("AndroidKeyStore")

        val opaque = AppInspectSharedPreferencesFile(name = "vault", entries = emptyList(), encryption = AppInspectPreferencesEncryption.ENCRYPTED_OPAQUE)
        assertEquals(listOf(opaque), AppInspectStorageInsights.listSharedPreferences(context))
        // The name still matches case-insensitively: "VAU" finds vault.
        assertEquals(listOf(opaque), AppInspectStorageInsights.listSharedPreferences(context = context, searchQuery = "VAU"))
        // A key inside the file can't match because no entries are readable, so nothing is
        // returned.
        assertEquals(emptyList<AppInspectSharedPreferencesFile>(), AppInspectStorageInsights.listSharedPreferences(context = context, searchQuery = "token"))
    }

    @Test
    fun editsAreRefusedAndLeaveTheFileAsItWas() {
        // Copies the raw, still encrypted contents as read through plain SharedPreferences, to
        // compare after the refused edits.
        val before = context.getSharedPreferences("vault", Context.MODE_PRIVATE).all.toMap()
        val message = "Refusing to edit \"vault\": it is an EncryptedSharedPreferences store; a plaintext write would corrupt it."

        val upsert =
            assertThrows(IllegalStateException::class.java) {
                AppInspectStorageInsights.upsertSharedPreference(
                    context = context,
                    fileName = "vault",
                    key = "token",
                    type = AppInspectPreferenceType.STRING,
                    value = "plain",
                )
            }
        val delete =
            assertThrows(IllegalStateException::class.java) {
                AppInspectStorageInsights.deleteSharedPreference(context = context, fileName = "vault", key = "token")
            }

        // Upsert and delete are refused with the same message.
        assertEquals(listOf(message, message), listOf(upsert.message, delete.message))
        // Nothing was written: the raw contents equal the copy taken before.
        assertEquals(before, context.getSharedPreferences("vault", Context.MODE_PRIVATE).all)
    }
}
