/*
 * Bundles an optional delete request with optional Carbohydrates and Glucose lists of
 * ADCHealthData.
 */
package com.soltetix.partner.shealth

data class WriteRequestData(
    val Deletes: DeleteRequest?,
    val Carbohydrates: List<ADCHealthData>?,
    val Glucose: List<ADCHealthData>?
)
