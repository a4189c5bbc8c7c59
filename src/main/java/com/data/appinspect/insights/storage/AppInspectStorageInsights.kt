package com.data.appinspect.insights.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.edit
import com.data.appinspect.api.AppInspectModuleDescriptor
import java.io.File
import java.util.Locale
import kotlin.math.min

/**
 * Stateless helpers that list, read and edit an app's SharedPreferences files, DataStore
 * preference files and SQLite databases through the given Context. Each database call opens its
 * own handle and closes it with use before returning, so no connection outlives a call.
 */
object AppInspectStorageInsights {
    /**
     * Compared against the base name after sidecar suffixes are stripped, so a database with this
     * name is hidden from listDatabases unless includeInternal is true.
     */
    private val internalDatabaseNames = setOf("appinspect_storage.db")
    /**
     * Any shared-prefs file whose name starts with this prefix is dropped from
     * listSharedPreferences before it is ever opened.
     */
    private const val internalPreferencePrefix = "appinspect_internal"

    /**
     * Returns null when the text parses for the given type, otherwise the parse error's message;
     * for example INT with "12a" yields "Enter a valid Int value.".
     */
    fun validateSharedPreferenceValue(
        type: AppInspectPreferenceType,
        value: String,
    ): String? = parseSharedPreferenceValue(type, value).exceptionOrNull()?.message

    /**
     * Same contract as the preference validator: null means updateRow would accept the value, and
     * a message means it would throw with that same text.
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
        // Normalised once so every comparison below is case-insensitive; a blank query disables
        // filtering entirely.
        val normalizedQuery = searchQuery.trim().lowercase()
        val sharedPrefsDirectory = File(context.applicationInfo.dataDir, "shared_prefs")
        // Only names ending in .xml are kept, with the extension removed because
        // getSharedPreferences expects the bare name; for example "settings.xml" becomes
        // "settings". Sorting here fixes the order of the result.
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
            // The raw stored map is read first because the encryption decision is made from its
            // key set alone.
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
                    // An opaque file still appears in the result with no entries; with a non-blank
                    // query it survives only if its file name matches.
                    sourceValues = emptyMap()
                }
            } else {
                encryption = AppInspectPreferencesEncryption.NONE
                sourceValues = rawValues
            }

            // Keys recognised by isKeysetKey are removed before typing, and the remaining values
            // get their type from their runtime class via toPreferenceEntry.
            val allEntries =
                sourceValues.entries
                    .filterNot { AppInspectEncryptedPreferences.isKeysetKey(it.key) }
                    .map { (key, value) -> value.toPreferenceEntry(key) }
                    .sortedBy(AppInspectSharedPreferencesEntry::key)

            // Search by file name, variable name, or value.
            val fileMatchesQuery =
                normalizedQuery.isNotBlank() && fileName.lowercase().contains(normalizedQuery)
            // When the file name matches, every entry is kept; otherwise an entry is kept only if
            // its key or its displayed value contains the query.
            val entries =
                allEntries.filter { entry ->
                    normalizedQuery.isBlank() ||
                        fileMatchesQuery ||
                        entry.key.lowercase().contains(normalizedQuery) ||
                        entry.value.lowercase().contains(normalizedQuery)
                }
            // A file is dropped only when a non-blank query matches neither its name nor any
            // entry. For example, the query "token" on file "auth" keeps the file with just an
            // "access_token" entry, while the query "auth" keeps all of its entries.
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
        // Normalised the same way as in listSharedPreferences, so both listings filter
        // identically.
        val normalizedQuery = searchQuery.trim().lowercase()
        val dataStoreDirectory = File(context.filesDir, "datastore")

        // A missing datastore directory means the app has no DataStore files, which yields an
        // empty list rather than an error.
        if (!dataStoreDirectory.exists() || !dataStoreDirectory.isDirectory) return emptyList()

        return dataStoreDirectory
            .listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.endsWith(".preferences_pb") }
            .sortedBy { it.name }
            .mapNotNull { file ->
                val fileName = file.name.removeSuffix(".preferences_pb")
                // Unreadable or malformed files come back as an empty list, so with no query such
                // a file is still listed, with no entries.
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
                // Same drop rule as for SharedPreferences: a non-blank query must match either the
                // file name or at least one entry.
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
        // Parsing happens before the file is opened, so invalid input throws the parse exception
        // through getOrThrow and leaves the file untouched.
        val parsedValue = parseSharedPreferenceValue(type, value).getOrThrow()
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        // The check uses the keys already in the file, so it refuses edits only once the file
        // holds encrypted-store markers.
        requireNotEncrypted(preferences.all.keys, fileName)
        // The core-ktx edit block applies its changes with apply() by default, so the write is
        // queued asynchronously rather than committed before return.
        preferences.edit {
            // Each put replaces whatever value the key held, even one of a different type, so
            // changing a key's type needs no separate delete.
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
        requireNotEncrypted(preferences.all.keys, fileName)
        // Removing a key that does not exist leaves the file's contents unchanged.
        preferences.edit { remove(key) }
    }

    /** Refuses plaintext writes against an EncryptedSharedPreferences file — they'd corrupt it. */
    private fun requireNotEncrypted(
        keys: Set<String>,
        fileName: String,
    ) {
        if (AppInspectEncryptedPreferences.isEncrypted(keys)) {
            // error throws IllegalStateException, which aborts both upsert and delete before edit
            // is reached.
            error("Refusing to edit \"$fileName\": it is an EncryptedSharedPreferences store; a plaintext write would corrupt it.")
        }
    }

    /**
     * Lists every database file the Context knows about and opens each one read-only to enumerate
     * its tables and views.
     */
    fun listDatabases(context: Context, includeInternal: Boolean = false): List<AppInspectDatabaseFile> =
        context
            .databaseList()
            .sorted()
            .filter { fileName ->
                // SQLite sidecar files are skipped; AppInspect's own databases are hidden
                // unless the caller opts in.
                val baseName = stripSQLiteSidecarSuffixes(fileName)
                // Comparing the name with its stripped form drops sidecar files; for example
                // "app.db-wal" strips to "app.db", the two differ, and the file is skipped while
                // "app.db" itself is kept.
                fileName == baseName && (includeInternal || baseName !in internalDatabaseNames)
            }
            .mapNotNull { fileName ->
                val databaseFile = context.getDatabasePath(fileName)
                // databaseList can report a name whose file no longer exists, and such entries are
                // skipped instead of being opened.
                if (!databaseFile.exists()) {
                    return@mapNotNull null
                }

                // The entity list is built inside use, so the handle is closed as soon as the
                // schema query finishes.
                openReadOnlyDatabase(databaseFile).use { database ->
                    AppInspectDatabaseFile(
                        name = fileName,
                        path = databaseFile.absolutePath,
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
            // Asks for one extra row to detect a next page without counting: with pageSize 50 the
            // query requests 51 rows, and if 51 arrive, canLoadNextPage is true and only the first
            // 50 are returned.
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

    /**
     * Builds one UPDATE covering every edited column of a single row, located by rowid or by
     * primary key values.
     */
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
                        // A column with no recorded current type is parsed as if it held TEXT. Any
                        // parse failure throws here, while the ContentValues are still being
                        // filled, so no partial update reaches the database.
                        val parsed =
                            parseDatabaseValueInput(
                                column = column,
                                currentValueType = currentValueTypes[columnName]
                                        ?: AppInspectDatabaseValueType.TEXT,
                                value = rawValue,
                            ).getOrThrow()
                        putTypedValue(
                            key = columnName,
                            typedValue = parsed,
                        )
                    }
                }
            // The table name is quoted so names with spaces or quotes still work; the number of
            // rows changed returned by update is discarded.
            database.update(quoteIdentifier(entityName), contentValues, selection, selectionArgs)
        }
    }

    fun executeSql(
        context: Context,
        databaseName: String,
        sql: String,
    ): AppInspectSqlExecutionResult {
        val trimmedSql = sql.trim()
        // require throws IllegalArgumentException for empty or whitespace-only input before any
        // database is opened.
        require(trimmedSql.isNotEmpty()) { "SQL must not be blank." }
        val databaseFile = context.getDatabasePath(databaseName)
        openWritableDatabase(databaseFile).use { database ->
            return if (isQuerySql(trimmedSql)) {
                // cursor.count is the total result size, so it is still correct after toRows has
                // moved the cursor to the end.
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

    /**
     * Checks only the leading keyword after trimming and upper-casing; for example "  delete from
     * t" returns true and "select 1" returns false.
     */
    fun isMutatingSql(sql: String): Boolean {
        val normalizedSql = sql.trim().uppercase()
        return normalizedSql.startsWithOneOf(
            "INSERT",
            "UPDATE",
            "DELETE",
            "REPLACE",
            "ALTER",
            "DROP",
            "CREATE",
        )
    }

    /**
     * Reads sqlite_master for tables and views. The ESCAPE clause makes the underscore in the
     * pattern literal, so only names starting with the exact prefix android_ are excluded, not any
     * name whose seventh character happens to vary.
     */
    private fun SQLiteDatabase.queryEntities(): List<AppInspectDatabaseEntity> {
        val query =
            """
            SELECT name, type
            FROM sqlite_master
            WHERE type IN ('table', 'view')
              AND name NOT LIKE 'android\_%' ESCAPE '\'
            ORDER BY type ASC, name ASC
            """.trimIndent()
        // Ordering by type ascending places every 'table' row before every 'view' row, and sorts
        // by name within each group.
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
     * The limit is the number of rows to fetch, which inspectTable passes as its page size plus
     * one.
     */
    private fun SQLiteDatabase.queryRows(
        entityName: String,
        schema: List<AppInspectDatabaseColumn>,
        offset: Int,
        limit: Int,
    ): List<AppInspectDatabaseRow> {
        // Entities without a rowid (views, WITHOUT ROWID tables) fall back to a plain select.
        val query =
            runCatching {
                // The rowid is aliased to a distinctive name so it can be told apart from the
                // table's own columns. If this query throws because the entity has no rowid,
                // runCatching falls through to the plain select.
                rawQuery(
                    """
                    SELECT rowid AS __appinspect_rowid__, *
                    FROM ${quoteIdentifier(entityName)}
                    LIMIT $limit OFFSET $offset
                    """.trimIndent(),
                    null,
                )
            }.getOrElse {
                rawQuery(
                    """
                    SELECT *
                    FROM ${quoteIdentifier(entityName)}
                    LIMIT $limit OFFSET $offset
                    """.trimIndent(),
                    null,
                )
            }
        // The cursor is closed by use after all rows have been copied into plain objects.
        return query.use { cursor ->
            buildList(capacity = cursor.count) {
                while (cursor.moveToNext()) {
                    // Stays null when the fallback query was used, in which case the locator must
                    // rely on primary key values alone.
                    var rowId: Long? = null
                    val primaryKeys = linkedMapOf<String, String>()
                    val cells =
                        buildList {
                            for (index in 0 until cursor.columnCount) {
                                val columnName = cursor.getColumnName(index)
                                // The rowid column is consumed here and never becomes a visible
                                // cell.
                                if (columnName == "__appinspect_rowid__") {
                                    rowId = cursor.getLong(index)
                                    continue
                                }

                                // Columns not present in the schema, such as computed columns of a
                                // view, get a placeholder that is neither a key nor NOT NULL, so
                                // they never contribute to the locator.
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
                                    // A NULL key value has no editable value and is therefore
                                    // recorded as an empty string.
                                    primaryKeys[columnName] = cell.editableValue.orEmpty()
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

/**
 * Every suffix is tried on each pass of stripSQLiteSidecarSuffixes, so the order of this list does
 * not change the final result.
 */
private val sqliteSidecarSuffixes = listOf("-journal", "-wal", "-shm")

/**
 * Public descriptor that identifies this module and describes what it covers.
 */
val StorageInsightsModuleDescriptor = AppInspectModuleDescriptor(
    moduleId = "appinspect-insights-storage",
    description = "SharedPreferences, DataStore, and SQLite/Room inspection, editing, and SQL console support.",
)

/**
 * Removes known suffixes repeatedly until none match; for example "x-wal-shm" becomes "x-wal" and
 * then "x". A name with no such suffix is returned unchanged.
 */
internal fun stripSQLiteSidecarSuffixes(name: String): String {
    var normalizedName = name
    while (true) {
        val suffix = sqliteSidecarSuffixes.firstOrNull { suffix ->
            normalizedName.endsWith(suffix)
        } ?: return normalizedName
        normalizedName = normalizedName.removeSuffix(suffix)
    }
}

/**
 * Infers the entry type from the value's runtime class. Sets are shown sorted and newline-joined,
 * so {"b","a"} becomes "a\nb"; Strings, nulls and any other class fall to STRING, with null shown
 * as an empty string.
 */
internal fun Any?.toPreferenceEntry(key: String): AppInspectSharedPreferencesEntry {
    return when (this) {
        is Int -> AppInspectSharedPreferencesEntry(key, AppInspectPreferenceType.INT, toString())
        is Long -> AppInspectSharedPreferencesEntry(key, AppInspectPreferenceType.LONG, toString())
        is Float -> AppInspectSharedPreferencesEntry(key, AppInspectPreferenceType.FLOAT, toString())
        is Boolean -> AppInspectSharedPreferencesEntry(key, AppInspectPreferenceType.BOOLEAN, toString())
        is Set<*> ->
            AppInspectSharedPreferencesEntry(
                key = key,
                type = AppInspectPreferenceType.STRING_SET,
                value = map { item -> item.toString() }.sorted().joinToString(separator = "\n"),
            )

        else ->
            AppInspectSharedPreferencesEntry(
                key = key,
                type = AppInspectPreferenceType.STRING,
                value = this?.toString() ?: "",
            )
    }
}

/**
 * Opens by absolute path with no cursor factory; the caller owns the handle and must close it.
 */
internal fun openReadOnlyDatabase(databasePath: File): SQLiteDatabase =
    SQLiteDatabase.openDatabase(databasePath.absolutePath, null, SQLiteDatabase.OPEN_READONLY)

/**
 * Read-write counterpart used by updateRow and executeSql; the caller must close it as well.
 */
internal fun openWritableDatabase(databasePath: File): SQLiteDatabase =
    SQLiteDatabase.openDatabase(databasePath.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)

/**
 * Reads from the cursor's current position to its end, so a fresh cursor yields every row; each
 * cell becomes display text via getCellAsString.
 */
internal fun Cursor.toRows(): List<List<String>> {
    val rows = ArrayList<List<String>>(count)
    while (moveToNext()) {
        val row = ArrayList<String>(columnCount)
        for (columnIndex in 0 until columnCount) {
            row += getCellAsString(columnIndex)
        }
        rows += row
    }
    return rows
}

/**
 * The SQL console's formatting: NULL becomes the text "null" and blobs show a fixed placeholder,
 * unlike getCell, which prints "NULL" and the blob's size.
 */
private fun Cursor.getCellAsString(columnIndex: Int): String =
    when (getType(columnIndex)) {
        Cursor.FIELD_TYPE_NULL -> "null"
        Cursor.FIELD_TYPE_INTEGER -> getLong(columnIndex).toString()
        Cursor.FIELD_TYPE_FLOAT -> getDouble(columnIndex).toString()
        Cursor.FIELD_TYPE_BLOB -> "[blob]"
        else -> getString(columnIndex) ?: ""
    }

/**
 * Builds a typed cell for the table view. editableValue is null for NULL and BLOB cells, and
 * valueType is what updateRow later passes back as the current value type.
 */
internal fun Cursor.getCell(
    columnIndex: Int,
    column: AppInspectDatabaseColumn,
): AppInspectDatabaseCell =
    when (getType(columnIndex)) {
        Cursor.FIELD_TYPE_NULL -> {
            AppInspectDatabaseCell(
                column = column,
                displayValue = "NULL",
                editableValue = null,
                valueType = AppInspectDatabaseValueType.NULL,
            )
        }

        Cursor.FIELD_TYPE_INTEGER -> {
            val rawValue = getLong(columnIndex).toString()
            AppInspectDatabaseCell(
                column = column,
                displayValue = rawValue,
                editableValue = rawValue,
                valueType = AppInspectDatabaseValueType.INTEGER,
            )
        }

        Cursor.FIELD_TYPE_FLOAT -> {
            val rawValue = getDouble(columnIndex).toString()
            AppInspectDatabaseCell(
                column = column,
                displayValue = rawValue,
                editableValue = rawValue,
                valueType = AppInspectDatabaseValueType.FLOAT,
            )
        }

        Cursor.FIELD_TYPE_BLOB -> {
            // Only the blob's size is shown; for example a 16-byte value displays as "[blob 16
            // B]".
            val blob = getBlob(columnIndex)
            AppInspectDatabaseCell(
                column = column,
                displayValue = "[blob ${blob?.size ?: 0} B]",
                editableValue = null,
                valueType = AppInspectDatabaseValueType.BLOB,
            )
        }

        else -> {
            val rawValue = getString(columnIndex) ?: ""
            AppInspectDatabaseCell(
                column = column,
                displayValue = rawValue,
                editableValue = rawValue,
                valueType = AppInspectDatabaseValueType.TEXT,
            )
        }
    }

/**
 * runCatching turns every error() below into a failed Result, which the validators read as a
 * message and upsertSharedPreference rethrows.
 */
internal fun parseSharedPreferenceValue(
    type: AppInspectPreferenceType,
    value: String,
): Result<AppInspectSharedPreferenceTypedValue> =
    runCatching {
        when (type) {
            AppInspectPreferenceType.STRING ->
                AppInspectSharedPreferenceTypedValue.StringValue(value)

            // Splits on newlines or commas, trims, drops empty items and removes duplicates; for
            // example "a, b\na" becomes {a, b}.
            AppInspectPreferenceType.STRING_SET ->
                AppInspectSharedPreferenceTypedValue.StringSetValue(
                    value.split('\n', ',')
                        .map { item -> item.trim() }
                        .filter { item -> item.isNotEmpty() }
                        .toSet(),
                )

            // The text is trimmed before parsing, so " 42 " is accepted; a number outside the Int
            // range, such as "3000000000", makes toIntOrNull return null and produces the error.
            AppInspectPreferenceType.INT ->
                AppInspectSharedPreferenceTypedValue.IntValue(
                    value.trim().toIntOrNull() ?: error("Enter a valid Int value."),
                )

            AppInspectPreferenceType.LONG ->
                AppInspectSharedPreferenceTypedValue.LongValue(
                    value.trim().toLongOrNull() ?: error("Enter a valid Long value."),
                )

            AppInspectPreferenceType.FLOAT ->
                AppInspectSharedPreferenceTypedValue.FloatValue(
                    value.trim().toFloatOrNull() ?: error("Enter a valid Float value."),
                )

            // Accepts the same six words as parseBooleanLike, in any letter case and with
            // surrounding whitespace.
            AppInspectPreferenceType.BOOLEAN ->
                AppInspectSharedPreferenceTypedValue.BooleanValue(
                    value.toBooleanOrNull() ?: error("Use true/false, yes/no, or 1/0 for Boolean values."),
                )
        }
    }

private fun parseDatabaseValueInput(
    column: AppInspectDatabaseColumn,
    currentValueType: AppInspectDatabaseValueType,
    value: String,
): Result<AppInspectTypedValue> =
    runCatching {
        // A cell that currently holds a BLOB is rejected before the declared type is even
        // considered.
        if (currentValueType == AppInspectDatabaseValueType.BLOB) {
            error("${column.name} is a BLOB column and cannot be edited here.")
        }
        // The numeric branches use the trimmed text, but the TEXT branch stores the raw input with
        // its whitespace intact.
        val normalizedValue = value.trim()
        when (
            resolveDatabaseInputKind(
                column = column,
                currentValueType = currentValueType,
            )
        ) {
            AppInspectDatabaseInputKind.INTEGER ->
                if (normalizedValue.isEmpty()) {
                    if (column.isNotNull) error("${column.name} cannot be blank.")
                    AppInspectTypedValue.NullValue
                } else {
                    // Boolean-like words are tried before numbers, so "true" or "yes" is stored as
                    // 1 and "off" as 0.
                    normalizedValue.parseBooleanLike()?.let(AppInspectTypedValue::LongValue)
                        ?: AppInspectTypedValue.LongValue(
                            normalizedValue.toLongOrNull()
                                ?: error("Enter a valid whole number for ${column.name}."),
                        )
                }

            AppInspectDatabaseInputKind.FLOAT ->
                if (normalizedValue.isEmpty()) {
                    if (column.isNotNull) error("${column.name} cannot be blank.")
                    AppInspectTypedValue.NullValue
                } else {
                    AppInspectTypedValue.DoubleValue(
                        normalizedValue.toDoubleOrNull()
                            ?: error("Enter a valid decimal number for ${column.name}."),
                    )
                }

            // Tries boolean words, then whole numbers, then decimals: "10" becomes a Long, "1.5"
            // becomes a Double, and "abc" fails.
            AppInspectDatabaseInputKind.NUMERIC ->
                if (normalizedValue.isEmpty()) {
                    if (column.isNotNull) error("${column.name} cannot be blank.")
                    AppInspectTypedValue.NullValue
                } else {
                    normalizedValue.parseBooleanLike()?.let(AppInspectTypedValue::LongValue)
                        ?: normalizedValue.toLongOrNull()?.let(AppInspectTypedValue::LongValue)
                        ?: normalizedValue.toDoubleOrNull()?.let(AppInspectTypedValue::DoubleValue)
                        ?: error("Enter a valid numeric value for ${column.name}.")
                }

            AppInspectDatabaseInputKind.TEXT ->
                when {
                    // Empty input becomes NULL only when the cell is already NULL and the column
                    // allows it; otherwise an empty or blank string is stored as given.
                    value.isEmpty() && currentValueType == AppInspectDatabaseValueType.NULL && !column.isNotNull ->
                        AppInspectTypedValue.NullValue

                    else ->
                        AppInspectTypedValue.StringValue(value)
                }

            AppInspectDatabaseInputKind.BLOB ->
                error("${column.name} is a BLOB column and cannot be edited here.")
        }
    }

/**
 * Chooses how input is parsed from the declared type. The BOOL check runs first, so "BOOLEAN" is
 * edited as INTEGER, whereas the affinity rules alone would classify it as NUMERIC.
 */
private fun resolveDatabaseInputKind(
    column: AppInspectDatabaseColumn,
    currentValueType: AppInspectDatabaseValueType,
): AppInspectDatabaseInputKind {
    val normalizedDeclaredType = column.declaredType.uppercase(Locale.ROOT)
    if (normalizedDeclaredType.contains("BOOL")) {
        return AppInspectDatabaseInputKind.INTEGER
    }

    return when (resolveDatabaseAffinity(column.declaredType)) {
        AppInspectDatabaseAffinity.INTEGER -> AppInspectDatabaseInputKind.INTEGER
        AppInspectDatabaseAffinity.REAL -> AppInspectDatabaseInputKind.FLOAT
        AppInspectDatabaseAffinity.TEXT -> AppInspectDatabaseInputKind.TEXT
        AppInspectDatabaseAffinity.NUMERIC -> AppInspectDatabaseInputKind.NUMERIC
        AppInspectDatabaseAffinity.BLOB -> AppInspectDatabaseInputKind.BLOB
        // With no declared type there is no affinity to go by, so the type of the value the cell
        // currently holds decides.
        AppInspectDatabaseAffinity.NONE ->
            when (currentValueType) {
                AppInspectDatabaseValueType.INTEGER -> AppInspectDatabaseInputKind.INTEGER
                AppInspectDatabaseValueType.FLOAT -> AppInspectDatabaseInputKind.FLOAT
                AppInspectDatabaseValueType.BLOB -> AppInspectDatabaseInputKind.BLOB
                AppInspectDatabaseValueType.NULL,
                AppInspectDatabaseValueType.TEXT,
                -> AppInspectDatabaseInputKind.TEXT
            }
    }
}

/**
 * Applies SQLite's affinity rules in their fixed order, and order matters: "VARCHAR(20)" gives
 * TEXT, "DECIMAL" gives NUMERIC, and "FLOATING POINT" gives INTEGER because "INT" is tested first.
 * An empty declared type gives NONE.
 */
private fun resolveDatabaseAffinity(declaredType: String): AppInspectDatabaseAffinity {
    val normalizedType = declaredType.trim().uppercase(Locale.ROOT)
    return when {
        normalizedType.isEmpty() -> AppInspectDatabaseAffinity.NONE
        normalizedType.contains("INT") -> AppInspectDatabaseAffinity.INTEGER
        normalizedType.contains("CHAR") || normalizedType.contains("CLOB") || normalizedType.contains("TEXT") ->
            AppInspectDatabaseAffinity.TEXT
        normalizedType.contains("BLOB") -> AppInspectDatabaseAffinity.BLOB
        normalizedType.contains("REAL") || normalizedType.contains("FLOA") || normalizedType.contains("DOUB") ->
            AppInspectDatabaseAffinity.REAL
        else -> AppInspectDatabaseAffinity.NUMERIC
    }
}

/**
 * Maps each typed value to the matching ContentValues put, so the UPDATE stores it with the
 * intended SQLite storage class; NullValue writes SQL NULL.
 */
private fun ContentValues.putTypedValue(
    key: String,
    typedValue: AppInspectTypedValue,
) {
    when (typedValue) {
        AppInspectTypedValue.NullValue -> putNull(key)
        is AppInspectTypedValue.StringValue -> put(key, typedValue.value)
        is AppInspectTypedValue.LongValue -> put(key, typedValue.value)
        is AppInspectTypedValue.DoubleValue -> put(key, typedValue.value)
    }
}

/**
 * Returns 1 or 0 as a Long so boolean words can be stored in integer columns, and null for any
 * other text.
 */
private fun String.parseBooleanLike(): Long? =
    when (trim().lowercase(Locale.ROOT)) {
        "1", "true", "yes", "on" -> 1L
        "0", "false", "no", "off" -> 0L
        else -> null
    }

/**
 * A rowid, when known, takes priority. Otherwise primary keys are joined with AND, and because
 * keys and values are read from the same map, each placeholder lines up with its value: {id="7",
 * lang="en"} gives "\"id\" = ? AND \"lang\" = ?" with ["7", "en"].
 */
internal fun buildWhereClause(locator: AppInspectDatabaseRowLocator): Pair<String, Array<String>> {
    locator.rowId?.let { resolvedRowId ->
        return "rowid = ?" to arrayOf(resolvedRowId.toString())
    }
    // require throws IllegalArgumentException when the row has neither a rowid nor any primary key
    // values.
    require(locator.primaryKeyValues.isNotEmpty()) {
        "Row cannot be updated because no rowid or primary key values are available."
    }
    val whereClause = locator.primaryKeyValues.keys.joinToString(" AND ") { columnName -> "${quoteIdentifier(columnName)} = ?" }
    return whereClause to locator.primaryKeyValues.values.toTypedArray()
}

/**
 * Wraps the name in double quotes and doubles any embedded quote; for example a"b becomes "a""b".
 */
internal fun quoteIdentifier(identifier: String): String =
    "\"${identifier.replace("\"", "\"\"")}\""

internal fun String.startsWithOneOf(vararg candidates: String): Boolean =
    candidates.any { candidate -> startsWith(candidate) }

/**
 * Read-type statements are recognised by their leading keyword; for example a statement starting
 * with "with" counts as a query after upper-casing.
 */
internal fun isQuerySql(sql: String): Boolean {
    val normalized = sql.trim().uppercase(Locale.ROOT)
    return normalized.startsWithOneOf("SELECT", "PRAGMA", "WITH", "EXPLAIN")
}

/**
 * Shared by the BOOLEAN preference parser; any word outside the six listed gives null, which
 * becomes the validation error.
 */
private fun String.toBooleanOrNull(): Boolean? =
    when (trim().lowercase(Locale.ROOT)) {
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> null
    }

// ── Protocol Buffer wire format parser for Preferences DataStore ──
// Schema: message PreferenceMap { map<string, Value> entries = 1; }

private fun readProtoVarint(bytes: ByteArray, offset: Int): Pair<Long, Int> {
    // Decodes a base-128 varint, low groups first, using 7 bits per byte while the high bit
    // signals continuation. For example bytes 0xAC 0x02 give 44 | (2 << 7) = 300, with the
    // position advanced by 2; reading stops at the end of the array if the input is truncated.
    var result = 0L
    var shift = 0
    var pos = offset
    while (pos < bytes.size) {
        val b = bytes[pos++].toLong() and 0xFF
        result = result or ((b and 0x7F) shl shift)
        if (b and 0x80L == 0L) break
        shift += 7
    }
    return result to pos
}

/**
 * Little-endian 32-bit read; an offset within four bytes of the array end throws, and
 * parseDataStorePreferences catches that.
 */
private fun readProtoFixed32(bytes: ByteArray, offset: Int): Int =
    (bytes[offset].toInt() and 0xFF) or
        ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
        ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
        ((bytes[offset + 3].toInt() and 0xFF) shl 24)

/**
 * Little-endian 64-bit read with the same bounds behaviour as the 32-bit version.
 */
private fun readProtoFixed64(bytes: ByteArray, offset: Int): Long =
    (bytes[offset].toLong() and 0xFF) or
        ((bytes[offset + 1].toLong() and 0xFF) shl 8) or
        ((bytes[offset + 2].toLong() and 0xFF) shl 16) or
        ((bytes[offset + 3].toLong() and 0xFF) shl 24) or
        ((bytes[offset + 4].toLong() and 0xFF) shl 32) or
        ((bytes[offset + 5].toLong() and 0xFF) shl 40) or
        ((bytes[offset + 6].toLong() and 0xFF) shl 48) or
        ((bytes[offset + 7].toLong() and 0xFF) shl 56)

/**
 * Returns the position just after the field's payload. Wire types other than 0, 1, 2 and 5 jump to
 * the end of the array, which ends every parse loop that calls this.
 */
private fun skipProtoField(bytes: ByteArray, offset: Int, wireType: Int): Int {
    return when (wireType) {
        0 -> { // varint
            var pos = offset
            // Walks past continuation bytes, then steps over the terminating byte; min keeps the
            // result within the array.
            while (pos < bytes.size && (bytes[pos].toInt() and 0x80) != 0) pos++
            min(pos + 1, bytes.size)
        }
        1 -> offset + 8  // 64-bit fixed
        2 -> { // length-delimited
            val (len, newPos) = readProtoVarint(bytes, offset)
            newPos + len.toInt()
        }
        5 -> offset + 4  // 32-bit fixed
        else -> bytes.size
    }
}

/**
 * Top-level loop over PreferenceMap. Each tag is a varint holding (field << 3) | wireType; only
 * field 1 with wire type 2 is parsed, and everything else is skipped.
 */
private fun parseDataStorePreferencesMap(bytes: ByteArray): List<AppInspectDataStoreEntry> {
    val entries = mutableListOf<AppInspectDataStoreEntry>()
    var pos = 0
    while (pos < bytes.size) {
        val (tag, newPos) = readProtoVarint(bytes, pos)
        pos = newPos
        // For example, tag 0x0A gives field 1 and wire type 2, which is a map entry.
        val fieldNumber = (tag ushr 3).toInt()
        val wireType = (tag and 7L).toInt()
        if (fieldNumber == 1 && wireType == 2) { // PreferenceMap.entries (map entry)
            val (len, lenPos) = readProtoVarint(bytes, pos)
            pos = lenPos
            // The entry's end is clamped to the array size, so a declared length beyond the data
            // cannot carry the entry parse past the last byte.
            val entry = parseDataStoreMapEntry(bytes, pos, min(pos + len.toInt(), bytes.size))
            if (entry != null) entries.add(entry)
            // The position advances by the full declared length, so an overlong length simply ends
            // the loop.
            pos += len.toInt()
        } else {
            pos = skipProtoField(bytes, pos, wireType)
        }
    }
    return entries.sortedBy { it.key }
}

/**
 * A map entry holds the key in field 1 and the Value message in field 2; if a field repeats, its
 * later occurrence overwrites the earlier one.
 */
private fun parseDataStoreMapEntry(bytes: ByteArray, start: Int, end: Int): AppInspectDataStoreEntry? {
    var key: String? = null
    var typeAndValue: Pair<AppInspectDataStoreValueType, String>? = null
    var pos = start
    while (pos < end) {
        val (tag, newPos) = readProtoVarint(bytes, pos)
        pos = newPos
        val fieldNumber = (tag ushr 3).toInt()
        val wireType = (tag and 7L).toInt()
        when (fieldNumber) {
            1 -> { // key (string)
                val (len, lenPos) = readProtoVarint(bytes, pos)
                key = String(bytes, lenPos, len.toInt(), Charsets.UTF_8)
                pos = lenPos + len.toInt()
            }
            2 -> { // value (message)
                val (len, lenPos) = readProtoVarint(bytes, pos)
                typeAndValue = parseDataStoreValue(bytes, lenPos, min(lenPos + len.toInt(), bytes.size))
                pos = lenPos + len.toInt()
            }
            else -> pos = skipProtoField(bytes, pos, wireType)
        }
    }
    // Entries lacking a key, or whose value had no recognised field, are dropped rather than shown
    // half-filled.
    val entryKey = key ?: return null
    val (type, value) = typeAndValue ?: return null
    return AppInspectDataStoreEntry(entryKey, type, value)
}

/**
 * The first recognised field returns at once, so any later fields in the value message are never
 * read. Field 3 is read as a varint and truncated to Int. Field 8 reports only the length, and its
 * bytes are not read.
 */
private fun parseDataStoreValue(bytes: ByteArray, start: Int, end: Int): Pair<AppInspectDataStoreValueType, String>? {
    var pos = start
    while (pos < end) {
        val (tag, newPos) = readProtoVarint(bytes, pos)
        pos = newPos
        val fieldNumber = (tag ushr 3).toInt()
        val wireType = (tag and 7L).toInt()
        when (fieldNumber) {
            // Any nonzero varint counts as true.
            1 -> return AppInspectDataStoreValueType.BOOLEAN to (readProtoVarint(bytes, pos).first != 0L).toString()
            // The four stored bytes are reinterpreted as IEEE float bits, not converted
            // numerically.
            2 -> return AppInspectDataStoreValueType.FLOAT to java.lang.Float.intBitsToFloat(readProtoFixed32(bytes, pos)).toString()
            7 -> return AppInspectDataStoreValueType.DOUBLE to java.lang.Double.longBitsToDouble(readProtoFixed64(bytes, pos)).toString()
            3 -> return AppInspectDataStoreValueType.INT to readProtoVarint(bytes, pos).first.toInt().toString()
            4 -> return AppInspectDataStoreValueType.LONG to readProtoVarint(bytes, pos).first.toString()
            5 -> { // string
                val (len, lenPos) = readProtoVarint(bytes, pos)
                return AppInspectDataStoreValueType.STRING to String(bytes, lenPos, len.toInt(), Charsets.UTF_8)
            }
            6 -> { // string_set
                val (len, lenPos) = readProtoVarint(bytes, pos)
                val set = parseDataStoreStringSet(bytes, lenPos, min(lenPos + len.toInt(), bytes.size))
                // Shown sorted and newline-joined, matching how SharedPreferences string sets are
                // displayed.
                return AppInspectDataStoreValueType.STRING_SET to set.sorted().joinToString(separator = "\n")
            }
            8 -> { // bytes
                val (len, _) = readProtoVarint(bytes, pos)
                return AppInspectDataStoreValueType.BYTES to "[bytes $len B]"
            }
            else -> pos = skipProtoField(bytes, pos, wireType)
        }
    }
    // Reached only when the value message contains no recognised field, which makes the caller
    // drop the entry.
    return null
}

/**
 * Collects repeated field 1 strings in file order, keeping duplicates; other fields are skipped.
 */
private fun parseDataStoreStringSet(bytes: ByteArray, start: Int, end: Int): List<String> {
    val strings = mutableListOf<String>()
    var pos = start
    while (pos < end) {
        val (tag, newPos) = readProtoVarint(bytes, pos)
        pos = newPos
        val fieldNumber = (tag ushr 3).toInt()
        val wireType = (tag and 7L).toInt()
        if (fieldNumber == 1 && wireType == 2) { // repeated string strings = 1
            val (len, lenPos) = readProtoVarint(bytes, pos)
            strings.add(String(bytes, lenPos, len.toInt(), Charsets.UTF_8))
            pos = lenPos + len.toInt()
        } else {
            pos = skipProtoField(bytes, pos, wireType)
        }
    }
    return strings
}

/**
 * Any exception, whether from I/O or from malformed bytes, yields an empty list, so one bad file
 * cannot fail the whole listing.
 */
internal fun parseDataStorePreferences(file: File): List<AppInspectDataStoreEntry> {
    return try {
        parseDataStorePreferencesMap(file.readBytes())
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * Affinity derived from a declared column type; NONE stands for an empty declared type and defers
 * to the current value's type.
 */
private enum class AppInspectDatabaseAffinity {
    INTEGER,
    REAL,
    TEXT,
    NUMERIC,
    BLOB,
    NONE,
}

/**
 * How edit text is parsed; NUMERIC accepts boolean words, whole numbers or decimals, and BLOB is
 * never editable.
 */
private enum class AppInspectDatabaseInputKind {
    INTEGER,
    FLOAT,
    NUMERIC,
    TEXT,
    BLOB,
}

/**
 * Parsed database input ready for ContentValues, limited to the four storage classes that
 * updateRow can write.
 */
private sealed interface AppInspectTypedValue {
    object NullValue : AppInspectTypedValue

    data class StringValue(val value: String) : AppInspectTypedValue

    data class LongValue(val value: Long) : AppInspectTypedValue

    data class DoubleValue(val value: Double) : AppInspectTypedValue
}
