package com.data.appinspect.insights.storage

/**
 * One database column value.
 *
 * [editableValue] may be null.
 */
data class AppInspectDatabaseCell(
    val column: AppInspectDatabaseColumn,
    val displayValue: String,
    val editableValue: String?,
    val valueType: AppInspectDatabaseValueType,
) {
    /** Whether the value may be edited: not a primary key column and not a BLOB. */
    val isEditable: Boolean get() = !column.isPrimaryKey && valueType != AppInspectDatabaseValueType.BLOB
}
