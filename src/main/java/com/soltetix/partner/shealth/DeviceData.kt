/*
 * Describes a device. The three version fields default to an empty string and may also be null.
 */
package com.soltetix.partner.shealth

data class DeviceData(
    val name: String,
    val manufacturer: String,
    val model: String,
    val version: String,
    val id: String,
    val firmwareversion: String? = "",
    val hardwareversion: String? = "",
    val softwareversion: String? = ""
)
