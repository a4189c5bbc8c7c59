package com.data.appinspect.insights.storage

/**
 * Unlike the affinity enum, this has no NONE kind; it is file-private.
 */
private enum class AppInspectDatabaseInputKind {
    INTEGER,
    FLOAT,
    NUMERIC,
    TEXT,
    BLOB,
}
