package com.data.appinspect.insights.storage

/**
 * SQLite storage class of a cell's current value.
 */
enum class AppInspectDatabaseValueType {
    NULL,
    INTEGER,
    FLOAT,
    TEXT,
    BLOB,
}
