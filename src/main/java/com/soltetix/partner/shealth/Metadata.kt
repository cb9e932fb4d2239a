/*
 * Carries metadata for one record as strings; only id and originalunit are required, and every
 * other field defaults to null.
 */
package com.soltetix.partner.shealth

/**
 * Only mealmarker is a var, so it alone can change after construction.
 */
data class Metadata(
    val id: String,
    val originalunit: String,
    val relationshipid: String? = null,
    var mealmarker: String? = null,
    val source: String? = null,
    val userentered: String? = null,
    val version: String? = null,
    val distance: String? = null,
    val distanceunit: String? = null,
    val activeenergyunit: String? = null,
    val activeenergy: String? = null,
    val name: String? = null,
    val sleepanalysiscategory: String? = null
)
