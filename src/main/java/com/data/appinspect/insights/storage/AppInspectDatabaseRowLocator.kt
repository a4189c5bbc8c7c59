package com.data.appinspect.insights.storage

/**
 * Locates a row by its rowid, or by its primary-key values when it has none.
 */
data class AppInspectDatabaseRowLocator(
    val rowId: Long?,
    val primaryKeyValues: Map<String, String>,
)
