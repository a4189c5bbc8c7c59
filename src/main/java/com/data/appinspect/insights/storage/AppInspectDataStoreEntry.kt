package com.data.appinspect.insights.storage

/**
 * One typed key-value entry from a DataStore file.
 */
data class AppInspectDataStoreEntry(
    val key: String,
    val type: AppInspectDataStoreValueType,
    val value: String,
)
