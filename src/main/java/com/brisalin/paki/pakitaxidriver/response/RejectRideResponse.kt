/*
 * Holds a nullable message and a nullable response typed Any?, so it can be any shape.
 */
package com.brisalin.paki.pakitaxidriver.response

data class RejectRideResponse(
    val message: String?,
    val response: Any?
)
