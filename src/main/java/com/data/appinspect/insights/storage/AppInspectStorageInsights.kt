package com.data.appinspect.insights.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.edit
import java.io.File

object AppInspectStorageInsights {
    private val internalDatabaseNames = setOf("appinspect_storage.db")
    private const val internalPreferencePrefix = "appinspect_internal"

    /**
     * Returns null when the value parses and the parse failure message otherwise; it uses the same
     * parser as upsertSharedPreference, so a value that passes here is accepted there.
     */
    fun validateSharedPreferenceValue(
        type: AppInspectPreferenceType,
        value: String,
    ): String? = parseSharedPreferenceValue(type, value).exceptionOrNull()?.message

    /**
     * Returns null when the input parses, using the same rules that updateRow applies.
     */
    fun validateDatabaseValueInput(
        column: AppInspectDatabaseColumn,
        currentValueType: AppInspectDatabaseValueType,
        value: String,
    ): String? = parseDatabaseValueInput(column = column, currentValueType = currentValueType, value = value).exceptionOrNull()?.message

    fun listSharedPreferences(
        context: Context,
        searchQuery: String = "",
    ): List<AppInspectSharedPreferencesFile> {
        // A whitespace-only query counts as blank and lists everything.
        val normalizedQuery = searchQuery.trim().lowercase()
        val sharedPrefsDirectory = File(context.applicationInfo.dataDir, "shared_prefs")
        // A missing shared_prefs directory makes listFiles return null, which becomes an empty
        // list.
        val fileNames =
            sharedPrefsDirectory
                .listFiles()
                .orEmpty()
                .mapNotNull { file ->
                    file.name.removeSuffix(".xml").takeIf { file.name.endsWith(".xml") }
                }.filterNot { fileName ->
                    fileName.startsWith(internalPreferencePrefix)
                }.sorted()

        return fileNames.mapNotNull { fileName ->
            val sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            val rawValues = sharedPreferences.all

            // An EncryptedSharedPreferences file has indecipherable ciphertext in the XML, which
            // our type inference would otherwise mislabel as garbage String/Int rows. Try to
            // decrypt it; if we can't, mark it opaque instead of showing bogus values.
            val encryption: AppInspectPreferencesEncryption
            val sourceValues: Map<String, Any?>
            if (AppInspectEncryptedPreferences.isEncrypted(rawValues.keys)) {
                val decrypted =
                    AppInspectEncryptedPreferencesReader.readDecryptedEntries(context, fileName)
                if (decrypted != null) {
                    encryption = AppInspectPreferencesEncryption.DECRYPTED
                    sourceValues = decrypted
                } else {
                    encryption = AppInspectPreferencesEncryption.ENCRYPTED_OPAQUE
                    // An opaque file lists no entries, so under a search it survives only when its
                    // file name matches.
                    sourceValues = emptyMap()
                }
            } else {
                encryption = AppInspectPreferencesEncryption.NONE
                sourceValues = rawValues
            }

            val allEntries =
                sourceValues.entries
                    .filterNot { AppInspectEncryptedPreferences.isKeysetKey(it.key) }
                    .map { (key, value) -> value.toPreferenceEntry(key) }
                    .sortedBy(AppInspectSharedPreferencesEntry::key)

            // Search by file name, variable name, or value.
            val fileMatchesQuery =
                normalizedQuery.isNotBlank() && fileName.lowercase().contains(normalizedQuery)
            val entries =
                allEntries.filter { entry ->
                    normalizedQuery.isBlank() ||
                        fileMatchesQuery ||
                        entry.key.lowercase().contains(normalizedQuery) ||
                        entry.value.lowercase().contains(normalizedQuery)
                }
            // A file is dropped only when a query is set, no entry matched and the file name does
            // not match either; with a blank query, files with no entries are still listed.
            if (entries.isEmpty() && normalizedQuery.isNotBlank() && !fileMatchesQuery) {
                return@mapNotNull null
            }

            AppInspectSharedPreferencesFile(
                name = fileName,
                entries = entries,
                encryption = encryption,
            )
        }
    }

    /**
     * Lists entries from Jetpack DataStore Preferences (.preferences_pb files).
     *
     * Follows the same listing semantics as [listSharedPreferences]:
     * - Iterates all .preferences_pb files under filesDir/datastore
     * - Parses each file's typed entries via [parseDataStorePreferences]
     * - Applies the same search semantics (file name / key name / value)
     * - Returns results sorted by file name (ascending)
     *
     * @param context the Android context
     * @param searchQuery optional search filter: matches file name, key name, or value (case-insensitive)
     */
    fun listDataStorePreferences(
        context: Context,
        searchQuery: String = "",
    ): List<AppInspectDataStoreFile> {
        val normalizedQuery = searchQuery.trim().lowercase()
        val dataStoreDirectory = File(context.filesDir, "datastore")

        // A missing or non-directory datastore path yields no files instead of an error.
        if (!dataStoreDirectory.exists() || !dataStoreDirectory.isDirectory) return emptyList()

        return dataStoreDirectory
            .listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.endsWith(".preferences_pb") }
            .sortedBy { it.name }
            .mapNotNull { file ->
                val fileName = file.name.removeSuffix(".preferences_pb")
                val allEntries = parseDataStorePreferences(file)

                // Apply same search semantics as SharedPreferences: by file name, variable name, or value.
                val fileMatchesQuery =
                    normalizedQuery.isNotBlank() && fileName.lowercase().contains(normalizedQuery)
                val entries =
                    allEntries.filter { entry ->
                        normalizedQuery.isBlank() ||
                            fileMatchesQuery ||
                            entry.key.lowercase().contains(normalizedQuery) ||
                            entry.value.lowercase().contains(normalizedQuery)
                    }
                if (entries.isEmpty() && normalizedQuery.isNotBlank() && !fileMatchesQuery) {
                    return@mapNotNull null
                }

                AppInspectDataStoreFile(
                    name = fileName,
                    entries = entries,
                )
            }
    }

    fun upsertSharedPreference(
        context: Context,
        fileName: String,
        key: String,
        type: AppInspectPreferenceType,
        value: String,
    ) {
        // Parsing runs before the file is opened, so invalid input throws its parse error and
        // nothing is written.
        val parsedValue = parseSharedPreferenceValue(type, value).getOrThrow()
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        // The check reads the current keys before the edit, so an encrypted store is never given a
        // plaintext entry.
        requireNotEncrypted(preferences.all.keys, fileName)
        // core-ktx edit applies asynchronously by default, so the change may not be on disk yet
        // when this returns.
        preferences.edit {
            when (parsedValue) {
                is AppInspectSharedPreferenceTypedValue.StringValue -> putString(key, parsedValue.value)
                is AppInspectSharedPreferenceTypedValue.StringSetValue -> putStringSet(key, parsedValue.value)
                is AppInspectSharedPreferenceTypedValue.IntValue -> putInt(key, parsedValue.value)
                is AppInspectSharedPreferenceTypedValue.LongValue -> putLong(key, parsedValue.value)
                is AppInspectSharedPreferenceTypedValue.FloatValue -> putFloat(key, parsedValue.value)
                is AppInspectSharedPreferenceTypedValue.BooleanValue -> putBoolean(key, parsedValue.value)
            }
        }
    }

    fun deleteSharedPreference(
        context: Context,
        fileName: String,
        key: String,
    ) {
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        // Deletes are refused on encrypted stores for the same reason as writes.
        requireNotEncrypted(preferences.all.keys, fileName)
        preferences.edit { remove(key) }
    }

    /** Refuses plaintext writes against an EncryptedSharedPreferences file — they'd corrupt it. */
    private fun requireNotEncrypted(
        keys: Set<String>,
        fileName: String,
    ) {
        if (AppInspectEncryptedPreferences.isEncrypted(keys)) {
            error("Refusing to edit \"$fileName\": it is an EncryptedSharedPreferences store; a plaintext write would corrupt it.")
        }
    }

    fun listDatabases(context: Context, includeInternal: Boolean = false): List<AppInspectDatabaseFile> =
        context
            .databaseList()
            .sorted()
            .filter { fileName ->
                // SQLite sidecar files are skipped; AppInspect's own databases are hidden
                // unless the caller opts in.
                val baseName = fileName.stripSQLiteSidecarSuffixes()
                // A name equal to its stripped form has no sidecar suffix, so only main database
                // files pass.
                fileName == baseName && (includeInternal || baseName !in internalDatabaseNames)
            }
            .mapNotNull { fileName ->
                val databaseFile = context.getDatabasePath(fileName)
                // A name from databaseList whose file no longer exists is dropped instead of being
                // opened.
                if (!databaseFile.exists()) {
                    return@mapNotNull null
                }

                openReadOnlyDatabase(databaseFile).use { database ->
                    AppInspectDatabaseFile(
                        name = fileName,
                        absolutePath = databaseFile.absolutePath,
                        entities = database.queryEntities(),
                    )
                }
            }

    fun inspectTable(
        context: Context,
        databaseName: String,
        entityName: String,
        offset: Int = 0,
        pageSize: Int = 50,
    ): AppInspectDatabaseTableSnapshot {
        val databaseFile = context.getDatabasePath(databaseName)
        return openReadOnlyDatabase(databaseFile).use { database ->
            val schema = database.querySchema(entityName)
            // One row more than the page size is fetched so the extra row signals a further page
            // without a COUNT query; with pageSize 50, a result of 51 rows shows 50 and sets
            // canLoadNextPage.
            val rows = database.queryRows(entityName, schema, offset, pageSize + 1)
            AppInspectDatabaseTableSnapshot(
                databaseName = databaseName,
                entityName = entityName,
                columns = schema,
                rows = rows.take(pageSize),
                offset = offset,
                pageSize = pageSize,
                canLoadNextPage = rows.size > pageSize,
            )
        }
    }

    fun updateRow(
        context: Context,
        databaseName: String,
        entityName: String,
        locator: AppInspectDatabaseRowLocator,
        values: Map<String, Pair<AppInspectDatabaseColumn, String>>,
        currentValueTypes: Map<String, AppInspectDatabaseValueType>,
    ) {
        val databaseFile = context.getDatabasePath(databaseName)
        openWritableDatabase(databaseFile).use { database ->
            val (selection, selectionArgs) = buildWhereClause(locator)
            val contentValues =
                ContentValues().apply {
                    values.forEach { (columnName, columnValue) ->
                        val (column, rawValue) = columnValue
                        // Every value is parsed before update runs, so one bad value throws and
                        // leaves the row unchanged.
                        val parsed =
                            parseDatabaseValueInput(
                                column = column,
                                currentValueType = currentValueTypes[columnName]
                                        ?: AppInspectDatabaseValueType.TEXT,
                                value = rawValue,
                            ).getOrThrow()
                        putTypedValue(
                            target = this,
                            columnName = columnName,
                            parsedValue = parsed,
                        )
                    }
                }
            // The table name is quoted before it goes into the statement.
            database.update(quoteIdentifier(entityName), contentValues, selection, selectionArgs)
        }
    }

    fun executeSql(
        context: Context,
        databaseName: String,
        sql: String,
    ): AppInspectSqlExecutionResult {
        val trimmedSql = sql.trim()
        // Blank SQL is rejected before any database is opened.
        require(trimmedSql.isNotEmpty()) { "SQL must not be blank." }
        val databaseFile = context.getDatabasePath(databaseName)
        openWritableDatabase(databaseFile).use { database ->
            return if (trimmedSql.isQuerySql()) {
                // Queries go through rawQuery so their rows can be returned, while execSQL returns
                // nothing.
                database.rawQuery(trimmedSql, null).use { cursor ->
                    AppInspectSqlExecutionResult(
                        columns = cursor.columnNames.toList(),
                        rows = cursor.toRows(),
                        message = "Query returned ${cursor.count} row(s).",
                    )
                }
            } else {
                database.execSQL(trimmedSql)
                AppInspectSqlExecutionResult(
                    message = "Statement executed successfully.",
                )
            }
        }
    }

    fun isMutatingSql(sql: String): Boolean {
        // Only leading keywords are checked, after trimming and uppercasing; "  delete from t"
        // counts, while statements starting with another keyword such as WITH do not.
        val normalizedSql = sql.trim().uppercase()
        return normalizedSql.startsWithOneOf(
            prefixes =
                arrayOf(
                    "INSERT",
                    "UPDATE",
                    "DELETE",
                    "REPLACE",
                    "ALTER",
                    "DROP",
                    "CREATE",
                ),
        )
    }

    /**
     * Tables sort before views because 'table' orders before 'view', and names starting with
     * android_ are left out.
     */
    private fun SQLiteDatabase.queryEntities(): List<AppInspectDatabaseEntity> {
        val query =
            """
            SELECT name, type
            FROM sqlite_master
            WHERE type IN ('table', 'view')
              AND name NOT LIKE 'android_%'
            ORDER BY type ASC, name ASC
            """.trimIndent()
        return rawQuery(query, null).use { cursor ->
            buildList(capacity = cursor.count) {
                while (cursor.moveToNext()) {
                    add(
                        AppInspectDatabaseEntity(
                            name = cursor.getString(0),
                            type =
                                if (cursor.getString(1).equals("view", ignoreCase = true)) {
                                    AppInspectDatabaseEntityType.VIEW
                                } else {
                                    AppInspectDatabaseEntityType.TABLE
                                },
                        ),
                    )
                }
            }
        }
    }

    private fun SQLiteDatabase.querySchema(entityName: String): List<AppInspectDatabaseColumn> =
        rawQuery("PRAGMA table_info(${quoteIdentifier(entityName)})", null).use { cursor ->
            buildList(capacity = cursor.count) {
                while (cursor.moveToNext()) {
                    add(
                        AppInspectDatabaseColumn(
                            name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                            declaredType = cursor.getString(cursor.getColumnIndexOrThrow("type")).orEmpty(),
                            isPrimaryKey = cursor.getInt(cursor.getColumnIndexOrThrow("pk")) > 0,
                            isNotNull = cursor.getInt(cursor.getColumnIndexOrThrow("notnull")) > 0,
                        ),
                    )
                }
            }
        }

    /**
     * The pageSize here is the number of rows to fetch, which inspectTable passes as its page size
     * plus one.
     */
    private fun SQLiteDatabase.queryRows(
        entityName: String,
        schema: List<AppInspectDatabaseColumn>,
        offset: Int,
        pageSize: Int,
    ): List<AppInspectDatabaseRow> {
        // Entities without a rowid (views, WITHOUT ROWID tables) fall back to a plain select.
        val query =
            runCatching {
                rawQuery(
                    """
                    SELECT rowid AS __appinspect_rowid__, *
                    FROM ${quoteIdentifier(entityName)}
                    LIMIT $pageSize OFFSET $offset
                    """.trimIndent(),
                    null,
                )
            }.getOrElse {
                rawQuery(
                    """
                    SELECT *
                    FROM ${quoteIdentifier(entityName)}
                    LIMIT $pageSize OFFSET $offset
                    """.trimIndent(),
                    null,
                )
            }
        return query.use { cursor ->
            buildList(capacity = cursor.count) {
                while (cursor.moveToNext()) {
                    // Stays null when the fallback SELECT * ran, so rows of views and WITHOUT
                    // ROWID tables are located only by their primary-key values.
                    var rowId: Long? = null
                    val primaryKeys = linkedMapOf<String, String>()
                    val cells =
                        buildList {
                            for (index in 0 until cursor.columnCount) {
                                val columnName = cursor.getColumnName(index)
                                // The rowid alias is taken into the locator and never shown as a
                                // cell.
                                if (columnName == "__appinspect_rowid__") {
                                    rowId = cursor.getLong(index)
                                    continue
                                }

                                // Result columns not listed in the schema, such as expression
                                // columns of a view, get a placeholder with no declared type that
                                // is never a primary key.
                                val schemaColumn =
                                    schema.firstOrNull { column -> column.name == columnName }
                                        ?: AppInspectDatabaseColumn(
                                            name = columnName,
                                            declaredType = "",
                                            isPrimaryKey = false,
                                            isNotNull = false,
                                        )
                                val cell = cursor.getCell(index, schemaColumn)
                                add(cell)
                                if (schemaColumn.isPrimaryKey) {
                                    // Primary-key values are kept in column order, and a NULL key
                                    // is recorded as an empty string.
                                    primaryKeys[columnName] = cell.rawValue.orEmpty()
                                }
                            }
                        }
                    add(
                        AppInspectDatabaseRow(
                            locator =
                                AppInspectDatabaseRowLocator(
                                    rowId = rowId,
                                    primaryKeyValues = primaryKeys,
                                ),
                            cells = cells,
                        ),
                    )
                }
            }
        }
    }

}
