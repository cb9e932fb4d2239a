/*
 * Pairs optional metadata with optional device details; either may be null.
 */
package com.soltetix.partner.shealth

data class CustomData(
    val metadata: Metadata?,
    val device: DeviceData?,
)
