/*
 * Result of running SQL: column names and string-cell rows, both empty by default, plus a required
 * message.
 */
package com.data.appinspect.insights.storage

data class AppInspectSqlExecutionResult(
    val columns: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val message: String,
)
