/*
 * Holds one column's name, declared type and constraints; primary-key columns make their cells
 * uneditable.
 */
package com.data.appinspect.insights.storage

data class AppInspectDatabaseColumn(
    val name: String,
    val declaredType: String,
    val isPrimaryKey: Boolean,
    val isNotNull: Boolean,
)
