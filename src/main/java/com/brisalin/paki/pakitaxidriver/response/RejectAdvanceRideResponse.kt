/*
 * Holds a message and a nested booking id, both declared non-null.
 */
package com.brisalin.paki.pakitaxidriver.response

data class RejectAdvanceRideResponse(
    val message: String,
    val response: Response
) {
    data class Response(
        val booking_id: String
    )
}
