package com.data.appinspect.insights.storage

/**
 * Private, so only code in this file can create or match these values.
 */
private sealed interface AppInspectTypedValue {
    object NullValue : AppInspectTypedValue

    data class StringValue(val value: String) : AppInspectTypedValue

    data class LongValue(val value: Long) : AppInspectTypedValue

    data class DoubleValue(val value: Double) : AppInspectTypedValue
}
