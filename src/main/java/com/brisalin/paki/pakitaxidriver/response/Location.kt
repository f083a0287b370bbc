/*
 * Holds a location's type, coordinate list and an untyped default list.
 */
package com.brisalin.paki.pakitaxidriver.response

data class Location(
    val coordinates: List<Double>,
    val default: List<Any>,
    val type: String
)
