/*
 * Pairs a row's locator with the list of its column cells.
 */
package com.data.appinspect.insights.storage

data class AppInspectDatabaseRow(
    val locator: AppInspectDatabaseRowLocator,
    val cells: List<AppInspectDatabaseCell>,
)
