/*
 * Holds two optional string lists, Carbohydrates and Glucose, either possibly null.
 */
package com.soltetix.partner.shealth

data class DeleteRequest(val Carbohydrates: List<String>?, val Glucose: List<String>?)
