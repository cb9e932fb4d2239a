/*
 * Reports a boolean status with integer error and status codes plus a message.
 */
package com.soltetix.partner.shealth

data class ResponseData(
    val status: Boolean,
    val errorcode: Int,
    val statuscode: Int,
    val errormessage: String
)
