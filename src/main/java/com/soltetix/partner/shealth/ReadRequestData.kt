/*
 * Wraps a list of ReadRequest; the list itself may be null.
 */
package com.soltetix.partner.shealth

data class ReadRequestData(
    val read: List<ReadRequest>?
)
