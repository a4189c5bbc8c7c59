/*
 * Covers listing, editing and searching plain SharedPreferences files under Robolectric, writing
 * them through the platform API and reading them back through AppInspectStorageInsights. Values
 * cross the inspector's API as text. Listing renders each typed value as a string.
 * validateSharedPreferenceValue returns a message for bad text, and upsertSharedPreference throws
 * that same message. The tests fix the order of files and entries, the parsing rules for each
 * type, the search filter, the hiding of internal files, and that a refused edit writes nothing.
 */
package com.data.appinspect.insights.storage

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesInsightsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun writePreferences(
        fileName: String,
        vararg strings: Pair<String, String>,
    ) {
        // commit() writes synchronously, so the file exists before the inspector lists it.
        val editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
        strings.forEach { (key, value) -> editor.putString(key, value) }
        editor.commit()
    }

    private fun entry(
        key: String,
        type: AppInspectPreferenceType,
        value: String,
    ) = AppInspectSharedPreferencesEntry(key = key, type = type, value = value)

    @Test
    fun listsEachFileWithItsTypedEntriesSortedByKey() {
        // One entry of each of the six types goes into a single file.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("name", "Ann")
            .putInt("count", 3)
            .putLong("big", 1L shl 40)
            .putFloat("ratio", 1.5f)
            .putBoolean("on", true)
            .putStringSet("tags", setOf("b", "a"))
            .commit()
        writePreferences("account", "user" to "ann")

        val files = AppInspectStorageInsights.listSharedPreferences(context)

        // Files are sorted by name, so account comes before settings.
        assertEquals(listOf("account", "settings"), files.map { it.name })
        assertEquals(
            listOf(
                entry("big", AppInspectPreferenceType.LONG, "1099511627776"),
                entry("count", AppInspectPreferenceType.INT, "3"),
                entry("name", AppInspectPreferenceType.STRING, "Ann"),
                entry("on", AppInspectPreferenceType.BOOLEAN, "true"),
                entry("ratio", AppInspectPreferenceType.FLOAT, "1.5"),
                entry("tags", AppInspectPreferenceType.STRING_SET, "a\nb"),
            ),
            files[1].entries,
        )
        // A plain file reports no encryption.
        assertEquals(AppInspectPreferencesEncryption.NONE, files[1].encryption)
    }

    @Test
    fun upsertWritesEachTypeThatValidates() {
        // Raw text as typed in an editor. The string keeps its padding. The set is split on commas
        // and newlines, with blanks and duplicates dropped. The Int is trimmed, 9000000000 only
        // fits a Long, and "Yes" is accepted as true.
        val values =
            listOf(
                entry("s", AppInspectPreferenceType.STRING, " padded "),
                entry("set", AppInspectPreferenceType.STRING_SET, "b, a\n\nb"),
                entry("i", AppInspectPreferenceType.INT, " 42 "),
                entry("l", AppInspectPreferenceType.LONG, "9000000000"),
                entry("f", AppInspectPreferenceType.FLOAT, "2.5"),
                entry("b", AppInspectPreferenceType.BOOLEAN, "Yes"),
            )
        // Validation must return null for each value before the same text is passed to upsert.
        values.forEach { value ->
            assertNull(AppInspectStorageInsights.validateSharedPreferenceValue(type = value.type, value = value.value))
            AppInspectStorageInsights.upsertSharedPreference(
                context = context,
                fileName = "edits",
                key = value.key,
                type = value.type,
                value = value.value,
            )
        }

        val all = context.getSharedPreferences("edits", Context.MODE_PRIVATE).all
        // The stored map holds the parsed Kotlin types, not text.
        assertEquals(
            mapOf("s" to " padded ", "set" to setOf("a", "b"), "i" to 42, "l" to 9_000_000_000L, "f" to 2.5f, "b" to true),
            all,
        )
    }

    @Test
    fun deleteRemovesTheKey() {
        writePreferences("session", "token" to "abc", "user" to "ann")

        // Only token is removed; user stays.
        AppInspectStorageInsights.deleteSharedPreference(context = context, fileName = "session", key = "token")

        assertEquals(
            mapOf("user" to "ann"),
            context.getSharedPreferences("session", Context.MODE_PRIVATE).all,
        )
    }

    @Test
    fun searchMatchesFileNameKeyOrValueCaseInsensitively() {
        writePreferences("network", "host" to "example.org", "port" to "80")
        writePreferences("profile", "name" to "Ann", "city" to "Oslo")

        fun search(query: String) =
            AppInspectStorageInsights.listSharedPreferences(context = context, searchQuery = query)
                .associate { file -> file.name to file.entries.map { it.key } }

        // These are the same rules as the DataStore search: the query is trimmed and
        // case-insensitive, and a file-name match keeps all entries.
        assertEquals(mapOf("network" to listOf("host", "port")), search(" NETW "))
        // A key match keeps only that key.
        assertEquals(mapOf("profile" to listOf("city")), search("city"))
        // A value match is case-insensitive: "oslo" finds Oslo.
        assertEquals(mapOf("profile" to listOf("city")), search("oslo"))
        // With no match, no files are returned.
        assertEquals(emptyMap<String, List<String>>(), search("zzz"))
    }

    @Test
    fun filesWithTheInternalPrefixAreHidden() {
        // This file is written through the same API as app, yet its name keeps it out of the
        // listing.
        writePreferences("appinspect_internal_state", "seen" to "1")
        writePreferences("app", "seen" to "1")

        assertEquals(listOf("app"), AppInspectStorageInsights.listSharedPreferences(context).map { it.name })
    }

    @Test
    fun invalidValueIsRefusedWithItsMessageAndNothingIsWritten() {
        writePreferences("settings", "name" to "Ann")

        // 4.2 is not a whole number, so the Int check fails with this message.
        assertEquals(
            "Enter a valid Int value.",
            AppInspectStorageInsights.validateSharedPreferenceValue(type = AppInspectPreferenceType.INT, value = "4.2"),
        )
        // Boolean input accepts only the word pairs named in the message.
        assertEquals(
            "Use true/false, yes/no, or 1/0 for Boolean values.",
            AppInspectStorageInsights.validateSharedPreferenceValue(type = AppInspectPreferenceType.BOOLEAN, value = "maybe"),
        )
        val error =
            assertThrows(IllegalStateException::class.java) {
                // upsert runs the same validation and throws the message instead of returning it.
                AppInspectStorageInsights.upsertSharedPreference(
                    context = context,
                    fileName = "settings",
                    key = "count",
                    type = AppInspectPreferenceType.LONG,
                    value = "many",
                )
            }
        assertEquals("Enter a valid Long value.", error.message)
        // count was never written.
        assertFalse(context.getSharedPreferences("settings", Context.MODE_PRIVATE).contains("count"))
    }
}
