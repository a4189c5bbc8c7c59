package com.data.appinspect.insights.storage

/**
 * DataStore file snapshot.
 */
data class AppInspectDataStoreFile(
    val name: String,
    val entries: List<AppInspectDataStoreEntry>,
)
