package com.data.appinspect.insights.storage

/**
 * How a SharedPreferences file is encrypted: not at all, decrypted for listing, or unreadable.
 */
enum class AppInspectPreferencesEncryption {
    NONE,
    DECRYPTED,
    ENCRYPTED_OPAQUE,
}
