/*
 * A named preferences file with its list of entries and its encryption mode, which defaults to
 * NONE.
 */
package com.data.appinspect.insights.storage

data class AppInspectSharedPreferencesFile(
    val name: String,
    val entries: List<AppInspectSharedPreferencesEntry>,
    val encryption: AppInspectPreferencesEncryption = AppInspectPreferencesEncryption.NONE,
) {
    /**
     * True for every mode except NONE.
     */
    fun isEncrypted(): Boolean = encryption != AppInspectPreferencesEncryption.NONE
}
