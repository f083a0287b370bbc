/*
 * Wraps the single nullable message field of a log-out response.
 */
package com.brisalin.paki.pakitaxidriver.response

data class LogOutApiResponse(
    var message: String?
)
