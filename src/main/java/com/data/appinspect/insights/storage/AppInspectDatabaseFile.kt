package com.data.appinspect.insights.storage

/**
 * Database file with its path and entities.
 */
data class AppInspectDatabaseFile(
    val name: String,
    val path: String,
    val entities: List<AppInspectDatabaseEntity>,
)
