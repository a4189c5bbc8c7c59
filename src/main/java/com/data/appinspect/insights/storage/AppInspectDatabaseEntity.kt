/*
 * Names one table or view listed among a database file's entities.
 */
package com.data.appinspect.insights.storage

data class AppInspectDatabaseEntity(
    val name: String,
    val type: AppInspectDatabaseEntityType,
)
