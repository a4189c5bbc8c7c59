package com.data.appinspect.insights.storage

/**
 * Named after SQLite column affinities; private, so only this file can use it.
 */
private enum class AppInspectDatabaseAffinity {
    INTEGER,
    REAL,
    TEXT,
    NUMERIC,
    BLOB,
    NONE,
}
