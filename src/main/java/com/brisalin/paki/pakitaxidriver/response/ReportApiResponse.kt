/*
 * Holds a message and a nullable list of complaint records; user_id is typed Any?, unlike
 * driver_id, a String.
 */
package com.brisalin.paki.pakitaxidriver.response

data class ReportApiResponse(
    var message: String?,
    var response: List<Response>?
) {
    data class Response(
        var _id: String?,
        var byDriver: Int?,
        var byUser: Int?,
        var complaintDescription: String?,
        var driver_id: String?,
        var resolved: Int?,
        var user_id: Any?
    )
}
