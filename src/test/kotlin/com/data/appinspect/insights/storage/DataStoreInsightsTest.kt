/*
 * Checks listDataStorePreferences against real Preferences DataStore files written through the
 * library into filesDir/datastore under Robolectric. Each test first writes files with
 * writeDataStore, or writes raw bytes, and then compares the whole returned list. That list has
 * one AppInspectDataStoreFile per *.preferences_pb file, named without the extension, with entries
 * sorted by key and each value rendered as text. The tests also pin down how search filters files
 * and entries. They check that a file that can't be fully parsed still appears with no entries,
 * that other files in the folder are ignored, and that a missing folder gives an empty list.
 */
package com.data.appinspect.insights.storage

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.byteArrayPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStoreInsightsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Opens a fresh DataStore for datastore/<name>.preferences_pb, applies the edit and waits for
     * it, so the listing that follows reads the written file.
     */
    private fun writeDataStore(
        name: String,
        edit: (MutablePreferences) -> Unit,
    ) {
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val dataStore =
            PreferenceDataStoreFactory.create(
                scope = scope,
                produceFile = { File(context.filesDir, "datastore/$name.preferences_pb") },
            )
        runBlocking { dataStore.edit(edit) }
        // Cancelling the scope ends the store's background work once the write is done; this
        // DataStore object is not used again.
        scope.cancel()
    }

    private fun entry(
        key: String,
        type: AppInspectDataStoreValueType,
        value: String,
    ) = AppInspectDataStoreEntry(key = key, type = type, value = value)

    @Test
    fun listsEachEntryWithItsTypeAndValueSortedByKey() {
        writeDataStore("settings") { preferences ->
            preferences[intPreferencesKey("count")] = 3
            // 1L shl 40 is 1099511627776, which is beyond Int range, so it must come back typed
            // LONG with exactly that text.
            preferences[longPreferencesKey("big")] = 1L shl 40
            preferences[stringPreferencesKey("name")] = "Ann"
            // The set is written as b, a; the listing sorts set members and joins them with
            // newlines, giving "a\nb".
            preferences[stringSetPreferencesKey("tags")] = setOf("b", "a")
            preferences[doublePreferencesKey("ratio")] = 0.25
            preferences[floatPreferencesKey("f")] = 1.5f
            preferences[booleanPreferencesKey("on")] = true
            // Byte arrays are listed by their size only, here "[bytes 3 B]", and not by their
            // content.
            preferences[byteArrayPreferencesKey("blob")] = byteArrayOf(1, 2, 3)
        }

        // Keys come back in sorted order (big, blob, count, f, ...), not in the order they were
        // written.
        assertEquals(
            listOf(
                AppInspectDataStoreFile(
                    name = "settings",
                    entries =
                        listOf(
                            entry("big", AppInspectDataStoreValueType.LONG, "1099511627776"),
                            entry("blob", AppInspectDataStoreValueType.BYTES, "[bytes 3 B]"),
                            entry("count", AppInspectDataStoreValueType.INT, "3"),
                            entry("f", AppInspectDataStoreValueType.FLOAT, "1.5"),
                            entry("name", AppInspectDataStoreValueType.STRING, "Ann"),
                            entry("on", AppInspectDataStoreValueType.BOOLEAN, "true"),
                            entry("ratio", AppInspectDataStoreValueType.DOUBLE, "0.25"),
                            entry("tags", AppInspectDataStoreValueType.STRING_SET, "a\nb"),
                        ),
                ),
            ),
            AppInspectStorageInsights.listDataStorePreferences(context),
        )
    }

    @Test
    fun searchMatchesFileNameKeyOrValue() {
        writeDataStore("network") { preferences ->
            preferences[stringPreferencesKey("host")] = "example.org"
            preferences[intPreferencesKey("port")] = 80
        }
        writeDataStore("profile") { preferences ->
            preferences[stringPreferencesKey("name")] = "Ann"
            preferences[stringPreferencesKey("city")] = "Oslo"
        }

        // Reduces each returned file to its name and the keys of the entries that passed the
        // filter.
        fun search(query: String) =
            AppInspectStorageInsights.listDataStorePreferences(context = context, searchQuery = query)
                .associate { file -> file.name to file.entries.map { it.key } }

        // The query is trimmed and matched case-insensitively; a match on the file name keeps
        // every entry of that file.
        assertEquals(mapOf("network" to listOf("host", "port")), search(" NETW "))
        // A key match keeps only the matching entry, and network, which has no match, is dropped.
        assertEquals(mapOf("profile" to listOf("city")), search("city"))
        // A value match works the same way: "oslo" finds "Oslo" under city.
        assertEquals(mapOf("profile" to listOf("city")), search("oslo"))
        // With no match anywhere, no file is returned at all.
        assertEquals(emptyMap<String, List<String>>(), search("zzz"))
    }

    @Test
    fun truncatedFileListsWithNoEntriesAndOtherFilesAreSkipped() {
        val directory = File(context.filesDir, "datastore").apply { mkdirs() }
        // One entry that claims 127 bytes in a file of three.
        File(directory, "broken.preferences_pb").writeBytes(byteArrayOf(0x0a, 0x7f, 0x0a))
        // Only names ending in .preferences_pb are DataStore files, so neither notes.txt nor the
        // .bak copy may be listed.
        File(directory, "notes.txt").writeText("not a DataStore file")
        File(directory, "old.preferences_pb.bak").writeBytes(byteArrayOf())

        // The truncated file is still listed under its name, with an empty entry list instead of
        // an exception.
        assertEquals(
            listOf(AppInspectDataStoreFile(name = "broken", entries = emptyList())),
            AppInspectStorageInsights.listDataStorePreferences(context),
        )
    }

    @Test
    fun missingDataStoreFolderGivesAnEmptyList() {
        // This test's fresh app directory has no datastore folder, and the call returns an empty
        // list rather than failing.
        assertEquals(emptyList<AppInspectDataStoreFile>(), AppInspectStorageInsights.listDataStorePreferences(context))
    }
}
