package com.data.appinspect.insights.storage

/**
 * Value types of a SharedPreferences entry.
 */
enum class AppInspectPreferenceType {
    STRING,
    STRING_SET,
    INT,
    LONG,
    FLOAT,
    BOOLEAN,
}
