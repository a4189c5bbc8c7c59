package com.data.appinspect.insights.storage

/**
 * One page of a table's or view's rows, with its columns.
 */
data class AppInspectDatabaseTableSnapshot(
    val databaseName: String,
    val entityName: String,
    val columns: List<AppInspectDatabaseColumn>,
    val rows: List<AppInspectDatabaseRow>,
    val offset: Int,
    val pageSize: Int,
    val canLoadNextPage: Boolean,
)
