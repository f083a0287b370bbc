/*
 * Pairs a message with a nested Response record, every field nullable.
 */
package com.brisalin.paki.pakitaxidriver.response

data class HitSOSResponse(
    var message: String?,
    var response: Response?
) {
    data class Response(
        var _id: String?,
        var driver_id: String?,
        var isResolved: Int?,
        var isUSer: Boolean?,
        var location: String?,
        var user_id: Any?
    )
}
