/*
 * Wraps exactly one ResponseData in the non-null readresponse field.
 */
package com.soltetix.partner.shealth

data class ReadResponseData(
    val readresponse: ResponseData
)
