package com.data.appinspect.api

/**
 * Names an inspector module and says what it does.
 */
data class AppInspectModuleDescriptor(
    val moduleId: String,
    val description: String,
)
