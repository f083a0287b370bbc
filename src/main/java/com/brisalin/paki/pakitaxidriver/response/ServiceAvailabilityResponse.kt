package com.brisalin.paki.pakitaxidriver.response

/**
 * The reply to a change of service status. HomeActivity reads response.service_status.
 */
data class ServiceAvailabilityResponse(
    val message: String,
    val response: Response
) {
    data class Response(
        val service_status: Boolean
    )
}
