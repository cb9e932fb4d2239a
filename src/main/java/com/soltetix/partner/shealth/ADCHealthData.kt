/*
 * Carries one health reading with all fields as strings; metadata and device may be null.
 */
package com.soltetix.partner.shealth

data class ADCHealthData(
    val startdate: String,
    val enddate: String,
    val value: String,
    val unit: String,
    val uuid: String,
    val healthsource: String,
    val highvalue: String,
    val lowvalue: String,
    val metadata: Metadata?,
    val device: DeviceData?,
)
