/*
 * Exercises the database side of AppInspectStorageInsights on real SQLite files that each test
 * creates in the app's database folder under Robolectric. The flow mirrors a browser.
 * listDatabases finds files with their tables and views, and inspectTable returns a page of typed
 * cells with a locator for each row. updateRow writes validated cells back through that locator,
 * and executeSql runs free SQL. Helpers fix the database name to app.db and build throwaway
 * columns named c, so the expected messages read "... for c.".
 */
package com.data.appinspect.insights.storage

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseInsightsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Opens or creates the named database, runs each statement in order and closes it; a second
     * call on the same name adds to the existing file.
     */
    private fun createDatabase(
        name: String,
        vararg statements: String,
    ) {
        context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null).use { database ->
            statements.forEach(database::execSQL)
        }
    }

    /**
     * Row 1 holds one value of each storage class (INTEGER, TEXT, NULL, BLOB and REAL), while row
     * 2 has a NULL photo and a NULL score.
     */
    private fun createUsers() =
        createDatabase(
            "app.db",
            "CREATE TABLE users (id INTEGER PRIMARY KEY, name TEXT NOT NULL, age INTEGER, photo BLOB, score REAL)",
            "INSERT INTO users VALUES (1, 'Ann', NULL, x'0102', 2.5)",
            "INSERT INTO users VALUES (2, 'Bob', 40, NULL, NULL)",
        )

    /**
     * Defaults to the first page of 50 rows in app.db.
     */
    private fun inspect(
        entityName: String,
        offset: Int = 0,
        pageSize: Int = 50,
    ) = AppInspectStorageInsights.inspectTable(
        context = context,
        databaseName = "app.db",
        entityName = entityName,
        offset = offset,
        pageSize = pageSize,
    )

    private fun column(
        declaredType: String,
        isNotNull: Boolean = false,
    ) = AppInspectDatabaseColumn(name = "c", declaredType = declaredType, isPrimaryKey = false, isNotNull = isNotNull)

    /**
     * The current value type defaults to TEXT, so the declared type decides unless a test passes
     * another current type.
     */
    private fun validate(
        declaredType: String,
        value: String,
        currentValueType: AppInspectDatabaseValueType = AppInspectDatabaseValueType.TEXT,
        isNotNull: Boolean = false,
    ) = AppInspectStorageInsights.validateDatabaseValueInput(
        column = column(declaredType = declaredType, isNotNull = isNotNull),
        currentValueType = currentValueType,
        value = value,
    )

    @Test
    fun listsDatabasesWithTablesBeforeViews() {
        createUsers()
        createDatabase("app.db", "CREATE VIEW adults AS SELECT name FROM users WHERE age >= 18")

        // The users table is listed ahead of the adults view.
        assertEquals(
            listOf(
                AppInspectDatabaseFile(
                    name = "app.db",
                    path = context.getDatabasePath("app.db").absolutePath,
                    entities =
                        listOf(
                            AppInspectDatabaseEntity(name = "users", type = AppInspectDatabaseEntityType.TABLE),
                            AppInspectDatabaseEntity(name = "adults", type = AppInspectDatabaseEntityType.VIEW),
                        ),
                ),
            ),
            AppInspectStorageInsights.listDatabases(context),
        )
    }

    @Test
    fun sidecarFilesAreLeftOutAndTheInternalDatabaseUnlessAskedFor() {
        createDatabase("app.db")
        createDatabase("appinspect_storage.db")
        // Empty -wal, -journal and -shm files sit next to app.db; only the database itself must be
        // listed.
        listOf("app.db-wal", "app.db-journal", "app.db-shm").forEach { context.getDatabasePath(it).createNewFile() }

        // appinspect_storage.db is hidden by default and appears only with includeInternal = true.
        assertEquals(listOf("app.db"), AppInspectStorageInsights.listDatabases(context).map { it.name })
        assertEquals(
            listOf("app.db", "appinspect_storage.db"),
            AppInspectStorageInsights.listDatabases(context = context, includeInternal = true).map { it.name },
        )
    }

    @Test
    fun inspectTableGivesCellsAndRowLocators() {
        createUsers()

        val snapshot = inspect("users")

        assertEquals(listOf("id", "name", "age", "photo", "score"), snapshot.columns.map { it.name })
        assertTrue(snapshot.columns[0].isPrimaryKey)
        assertTrue(snapshot.columns[1].isNotNull)
        val first = snapshot.rows[0]
        // A rowid table with an INTEGER PRIMARY KEY yields both locators: rowId 1 and the id
        // column's value as text.
        assertEquals(AppInspectDatabaseRowLocator(rowId = 1, primaryKeyValues = mapOf("id" to "1")), first.locator)
        // Each triple is display text, editable text and storage class. NULL shows as "NULL" with
        // no editable text, and x'0102' shows only its size as "[blob 2 B]".
        assertEquals(
            listOf(
                Triple("1", "1", AppInspectDatabaseValueType.INTEGER),
                Triple("Ann", "Ann", AppInspectDatabaseValueType.TEXT),
                Triple("NULL", null, AppInspectDatabaseValueType.NULL),
                Triple("[blob 2 B]", null, AppInspectDatabaseValueType.BLOB),
                Triple("2.5", "2.5", AppInspectDatabaseValueType.FLOAT),
            ),
            first.cells.map { Triple(it.displayValue, it.editableValue, it.valueType) },
        )
        // The primary key id and the BLOB photo are read-only, while the NULL age is still
        // editable.
        assertEquals(listOf(false, true, true, false, true), first.cells.map { it.isEditable })
        assertEquals(2, snapshot.rows.size)
        // Two rows fit in a page of 50, so there is no next page.
        assertFalse(snapshot.canLoadNextPage)
    }

    @Test
    fun pagesSetCanLoadNextPageWhileRowsRemain() {
        createDatabase(
            "app.db",
            "CREATE TABLE numbers (n INTEGER)",
            "INSERT INTO numbers VALUES (1), (2), (3), (4), (5)",
        )

        val firstPage = inspect(entityName = "numbers", pageSize = 2)
        // Five rows in pages of 2: offset 0 returns 1 and 2 with more to come, and offset 4
        // returns only 5 and reports the end.
        val lastPage = inspect(entityName = "numbers", offset = 4, pageSize = 2)

        assertEquals(listOf("1", "2"), firstPage.rows.map { it.cells[0].displayValue })
        assertTrue(firstPage.canLoadNextPage)
        assertEquals(listOf("5"), lastPage.rows.map { it.cells[0].displayValue })
        assertFalse(lastPage.canLoadNextPage)
    }

    @Test
    fun updateRowWritesValidatedCells() {
        createUsers()
        // rows[1] is Bob, with id 2 and age 40.
        val row = inspect("users").rows[1]
        // The column objects come from the inspected cells and are handed back to validation and
        // to updateRow.
        val (name, age) = row.cells.slice(1..2).map { it.column }
        assertNull(
            AppInspectStorageInsights.validateDatabaseValueInput(
                column = age,
                currentValueType = AppInspectDatabaseValueType.INTEGER,
                value = "41",
            ),
        )

        // values maps each column name to its column and raw text; " 41 " is padded, yet it ends
        // up stored as 41.
        AppInspectStorageInsights.updateRow(
            context = context,
            databaseName = "app.db",
            entityName = "users",
            locator = row.locator,
            values = mapOf("name" to (name to "Bobby"), "age" to (age to " 41 ")),
            currentValueTypes = mapOf("name" to AppInspectDatabaseValueType.TEXT, "age" to AppInspectDatabaseValueType.INTEGER),
        )

        // executeSql renders SQL NULL as lowercase "null", unlike the "NULL" display text of
        // inspectTable, and Ann's row is untouched.
        assertEquals(
            listOf(listOf("1", "Ann", "null"), listOf("2", "Bobby", "41")),
            AppInspectStorageInsights.executeSql(context, "app.db", "SELECT id, name, age FROM users").rows,
        )
    }

    @Test
    fun withoutRowidTableRowsAreLocatedByPrimaryKey() {
        // The table has a composite primary key and no rowid, so rows can only be found by lang
        // and code.
        createDatabase(
            "app.db",
            "CREATE TABLE labels (lang TEXT, code TEXT, label TEXT, PRIMARY KEY (lang, code)) WITHOUT ROWID",
            "INSERT INTO labels VALUES ('en', 'a', 'Apple'), ('en', 'b', 'Bee')",
        )
        val row = inspect("labels").rows[1]
        // rowId is null, and the key values appear in primary-key order, lang then code.
        assertEquals(
            AppInspectDatabaseRowLocator(rowId = null, primaryKeyValues = mapOf("lang" to "en", "code" to "b")),
            row.locator,
        )

        AppInspectStorageInsights.updateRow(
            context = context,
            databaseName = "app.db",
            entityName = "labels",
            locator = row.locator,
            values = mapOf("label" to (row.cells[2].column to "Wasp")),
            currentValueTypes = mapOf("label" to AppInspectDatabaseValueType.TEXT),
        )

        // Only the second row changed: Bee became Wasp.
        assertEquals(listOf("Apple", "Wasp"), inspect("labels").rows.map { it.cells[2].displayValue })
    }

    @Test
    fun badValueLeavesTheRowUnchanged() {
        createUsers()
        val row = inspect("users").rows[0]
        val (name, age) = row.cells.slice(1..2).map { it.column }

        val error =
            assertThrows(IllegalStateException::class.java) {
                // name is valid but age is not, so the call throws with age's message.
                AppInspectStorageInsights.updateRow(
                    context = context,
                    databaseName = "app.db",
                    entityName = "users",
                    locator = row.locator,
                    values = mapOf("name" to (name to "Zed"), "age" to (age to "old")),
                    currentValueTypes = mapOf("age" to AppInspectDatabaseValueType.NULL),
                )
            }

        assertEquals("Enter a valid whole number for age.", error.message)
        // Ann's name is still Ann: the valid name change was not kept either, so one bad cell
        // leaves the whole row as it was.
        assertEquals("Ann", inspect("users").rows[0].cells[1].displayValue)
    }

    @Test
    fun validateDatabaseValueInputFollowsColumnAffinity() {
        // A BOOL column takes boolean words and whole numbers only.
        assertNull(validate(declaredType = "BOOLEAN", value = "yes"))
        // 2.5 is not a whole number, so the BOOLEAN column refuses it.
        assertEquals("Enter a valid whole number for c.", validate(declaredType = "BOOLEAN", value = "2.5"))
        // FLOATING POINT contains INT, so it is an integer column.
        assertEquals("Enter a valid whole number for c.", validate(declaredType = "FLOATING POINT", value = "2.5"))
        // DOUBLE has REAL affinity and needs a decimal number.
        assertEquals("Enter a valid decimal number for c.", validate(declaredType = "DOUBLE", value = "x"))
        // VARCHAR contains CHAR, which gives TEXT affinity, so any text passes.
        assertNull(validate(declaredType = "VARCHAR(20)", value = "anything at all"))
        // DECIMAL gets NUMERIC affinity: the exponent form 1e3 passes, but a word does not.
        assertNull(validate(declaredType = "DECIMAL(10,2)", value = "1e3"))
        assertEquals("Enter a valid numeric value for c.", validate(declaredType = "DECIMAL(10,2)", value = "ten"))
        // With no declared type, the current value decides.
        assertNull(validate(declaredType = "", value = "ten"))
        // The same text fails once the current value is an INTEGER.
        assertEquals(
            "Enter a valid whole number for c.",
            validate(declaredType = "", value = "ten", currentValueType = AppInspectDatabaseValueType.INTEGER),
        )
        // A column counts as BLOB by its declared type or by its current value, and both cases are
        // refused.
        val blobRefused = "c is a BLOB column and cannot be edited here."
        assertEquals(blobRefused, validate(declaredType = "BLOB", value = "x"))
        assertEquals(blobRefused, validate(declaredType = "TEXT", value = "x", currentValueType = AppInspectDatabaseValueType.BLOB))
        // A NOT NULL column given only spaces is reported as blank before any number check.
        assertEquals("c cannot be blank.", validate(declaredType = "INTEGER", value = " ", isNotNull = true))
    }

    @Test
    fun executeSqlReturnsRowsForAQueryAndAMessageForAStatement() {
        createUsers()

        // Leading spaces are allowed; a statement returns only the success message, with no
        // columns or rows.
        val statement = AppInspectStorageInsights.executeSql(context, "app.db", "  UPDATE users SET age = 30 WHERE id = 1")
        // A query returns the column names, every cell as text and a row count; Ann's age shows as
        // 30 from the update just run.
        val query = AppInspectStorageInsights.executeSql(context, "app.db", "SELECT name, age, score FROM users ORDER BY id")

        assertEquals(AppInspectSqlExecutionResult(message = "Statement executed successfully."), statement)
        assertEquals(
            AppInspectSqlExecutionResult(
                columns = listOf("name", "age", "score"),
                rows = listOf(listOf("Ann", "30", "2.5"), listOf("Bob", "40", "null")),
                message = "Query returned 2 row(s).",
            ),
            query,
        )
        // isMutatingSql ignores leading whitespace and case, and a WITH that ends in SELECT counts
        // as read-only.
        assertTrue(AppInspectStorageInsights.isMutatingSql("  delete from users"))
        assertFalse(AppInspectStorageInsights.isMutatingSql("WITH t AS (SELECT 1) SELECT * FROM t"))
    }

    @Test
    fun blankSqlIsRefused() {
        val error =
            assertThrows(IllegalArgumentException::class.java) {
                // Blank SQL, here spaces and a newline, is refused with IllegalArgumentException.
                AppInspectStorageInsights.executeSql(context = context, databaseName = "missing.db", sql = " \n ")
            }

        assertEquals("SQL must not be blank.", error.message)
        // The file must not exist afterwards, so the blank check runs before anything opens or
        // creates missing.db.
        assertFalse(context.getDatabasePath("missing.db").exists())
    }
}
