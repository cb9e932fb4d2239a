/*
 * Holds one nullable string result each for Glucose, Carbohydrates and Deletes.
 */
package com.soltetix.partner.shealth

data class WriteDataRespose(
    val Glucose: String?,
    val Carbohydrates: String?,
    val Deletes: String?
)
