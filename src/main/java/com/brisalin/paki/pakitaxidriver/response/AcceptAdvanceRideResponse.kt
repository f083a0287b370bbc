/*
 * Holds a message and a nested Response whose only field is booking_id.
 */
package com.brisalin.paki.pakitaxidriver.response

data class AcceptAdvanceRideResponse(
    val message: String,
    val response: Response
) {
    data class Response(
        val booking_id: String
    )
}
