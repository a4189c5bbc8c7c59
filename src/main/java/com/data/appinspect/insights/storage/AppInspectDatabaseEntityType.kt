/*
 * Tells tables apart from views among a database file's entities.
 */
package com.data.appinspect.insights.storage

enum class AppInspectDatabaseEntityType { TABLE, VIEW }
