/*
 * One preferences entry: its key, its declared type and its value held as text.
 */
package com.data.appinspect.insights.storage

data class AppInspectSharedPreferencesEntry(
    val key: String,
    val type: AppInspectPreferenceType,
    val value: String,
)
