/*
 * Sets up one file of each kind the inspector reads: a plain and an encrypted SharedPreferences
 * file, a Preferences DataStore, and a SQLite database with a view. It then drives
 * AppInspectStorageInsights through listing, editing and SQL. Each edit comes before the listing
 * that shows it. The preference upsert and delete precede the filtered listing, and the row update
 * precedes the query on the adults view. The keystore provider is added first, because both
 * writing the encrypted file and listing it decrypted need it, and it is removed at the end.
 */
package com.data.appinspect.insights.storage

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.data.appinspect.stubs.AndroidKeyStoreProvider
import java.io.File
import java.security.Security
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The module's example: does the host app's part, then calls each job once and prints what it
 * returns. Run it with `mvn -B -ntp test -Dtest=StorageInsightsExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StorageInsightsExample {
    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()

        // The host app: a keystore, and the files that the inspector will find.
        Security.addProvider(AndroidKeyStoreProvider())
        // commit() writes synchronously, so the file is there before it is listed.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("theme", "dark")
            .putInt("launches", 3)
            .commit()
        // Written with the same master key and schemes that the inspector's reader uses, so it is
        // listed decrypted while the provider is registered.
        EncryptedSharedPreferences
            .create(
                context,
                "vault",
                MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            ).edit()
            .putString("token", "s3cret")
            .commit()
        // A short-lived scope for the DataStore, cancelled once the edit has been written.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val dataStore =
            PreferenceDataStoreFactory.create(
                scope = scope,
                produceFile = { File(context.filesDir, "datastore/profile.preferences_pb") },
            )
        // runBlocking waits for the edit to land in datastore/profile.preferences_pb.
        runBlocking {
            dataStore.edit { preferences ->
                preferences[stringPreferencesKey("name")] = "Ann"
                preferences[intPreferencesKey("age")] = 41
            }
        }
        scope.cancel()
        // id is an INTEGER PRIMARY KEY, so Ann and Bob get ids 1 and 2; at first the adults view
        // holds only Ann, since Bob is 17.
        context.openOrCreateDatabase("app.db", Context.MODE_PRIVATE, null).use { database ->
            database.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY, name TEXT NOT NULL, age INTEGER)")
            database.execSQL("INSERT INTO users (name, age) VALUES ('Ann', 41), ('Bob', 17)")
            database.execSQL("CREATE VIEW adults AS SELECT name FROM users WHERE age >= 18")
        }

        // The inspector.
        println(StorageInsightsModuleDescriptor)
        println("listSharedPreferences: ${AppInspectStorageInsights.listSharedPreferences(context)}")
        // "dark" matches the theme value, so settings is returned with only that entry.
        println("listSharedPreferences(\"dark\"): ${AppInspectStorageInsights.listSharedPreferences(context = context, searchQuery = "dark")}")
        // The new value goes in as text and is parsed to the Int 4.
        AppInspectStorageInsights.upsertSharedPreference(
            context = context,
            fileName = "settings",
            key = "launches",
            type = AppInspectPreferenceType.INT,
            value = "4",
        )
        AppInspectStorageInsights.deleteSharedPreference(context = context, fileName = "settings", key = "theme")
        // Searching by file name returns settings with every remaining entry: launches is now 4
        // and theme is gone.
        println("after upsert and delete: ${AppInspectStorageInsights.listSharedPreferences(context = context, searchQuery = "settings")}")
        println("listDataStorePreferences: ${AppInspectStorageInsights.listDataStorePreferences(context)}")
        println("listDatabases: ${AppInspectStorageInsights.listDatabases(context)}")
        // Uses the default offset and page size.
        val users = AppInspectStorageInsights.inspectTable(context = context, databaseName = "app.db", entityName = "users")
        println("inspectTable: ${users.rows.map { row -> row.locator to row.cells.map { it.displayValue } }}")
        // rows[1] is Bob, aged 17.
        val bob = users.rows[1]
        // The cell's own value type is passed as the current type; setting Bob's age to 18 brings
        // him into the adults view.
        AppInspectStorageInsights.updateRow(
            context = context,
            databaseName = "app.db",
            entityName = "users",
            locator = bob.locator,
            values = mapOf("age" to (bob.cells[2].column to "18")),
            currentValueTypes = mapOf("age" to bob.cells[2].valueType),
        )
        // The view now returns Ann and Bob.
        println("executeSql(SELECT): ${AppInspectStorageInsights.executeSql(context, "app.db", "SELECT * FROM adults")}")
        // No user is under 18 after the update, so this DELETE removes no row.
        println("executeSql(DELETE): ${AppInspectStorageInsights.executeSql(context, "app.db", "DELETE FROM users WHERE age < 18")}")
        // isMutatingSql only classifies the text; it does not run it.
        println("isMutatingSql(DELETE): ${AppInspectStorageInsights.isMutatingSql("DELETE FROM users WHERE age < 18")}")
        // Removes the provider so that it does not stay registered after the example.
        Security.removeProvider("AndroidKeyStore")
    }
}
