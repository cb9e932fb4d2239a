/*
 * Parameters for one read of a datatype; only filename may be null.
 */
package com.soltetix.partner.shealth

data class ReadRequest(
    val datatype: String,
    val cda: Int,
    val unit: String,
    val aggregation: Int,
    val lastreadon: String,
    val filename: String?
)
