/*
 * Pairs a non-null message with a response object, and both are read-only.
 */
package com.brisalin.paki.pakitaxidriver.response

data class DriverSignUpResponse(
    val message: String,
    val response: Response
)
