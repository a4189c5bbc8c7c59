package com.data.appinspect.insights.storage

/**
 * Value kinds of a DataStore entry.
 */
enum class AppInspectDataStoreValueType {
    /**
     * The entry value is always a String; this kind tells how to read it.
     */
    STRING,
    STRING_SET,
    INT,
    LONG,
    FLOAT,
    DOUBLE,
    BOOLEAN,
    BYTES,
}
