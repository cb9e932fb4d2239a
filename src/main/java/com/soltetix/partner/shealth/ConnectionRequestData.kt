/*
 * Holds two optional string lists, READ and WRITE, for a connection request.
 */
package com.soltetix.partner.shealth

data class ConnectionRequestData(val READ: List<String>?, val WRITE: List<String>?)
