/*
 * Response body with one field, a message that may be null.
 */
package com.brisalin.paki.pakitaxidriver.response

data class StartRideResponse(
    var message: String?
)
