/*
 * Holds one SharedPreferences value in the Kotlin type that matches how it is stored, with one
 * case for each of the six preference types, so a `when` over it needs no else branch.
 */
package com.data.appinspect.insights.storage

/**
 * A parsed SharedPreferences value, typed as it is written.
 */
internal sealed interface AppInspectSharedPreferenceTypedValue {
    data class StringValue(val value: String) : AppInspectSharedPreferenceTypedValue

    data class StringSetValue(val value: Set<String>) : AppInspectSharedPreferenceTypedValue

    data class IntValue(val value: Int) : AppInspectSharedPreferenceTypedValue

    data class LongValue(val value: Long) : AppInspectSharedPreferenceTypedValue

    data class FloatValue(val value: Float) : AppInspectSharedPreferenceTypedValue

    data class BooleanValue(val value: Boolean) : AppInspectSharedPreferenceTypedValue
}
