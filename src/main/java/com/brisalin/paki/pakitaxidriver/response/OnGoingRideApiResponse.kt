/*
 * Models an ongoing ride reply: a message plus one nested ride record holding addresses,
 * coordinates, fare and rider details.
 */
package com.brisalin.paki.pakitaxidriver.response

data class OnGoingRideApiResponse(
    var message: String?,
    var response: Response?
) {
    data class Response(
        var _id: String?,
        var booking_id: String?,
        var booking_status: Int?,
        var drop_address: String?,
        var drop_latitude: Double?,
        var drop_longitude: Double?,
        var pickup_address: String?,
        var pickup_latitude: Double?,
        var pickup_longitude: Double?,
        var rating: Float?,
        var totalFare: Int?,
        var user_id: UserId?,
        var type: String?
    ) {
        /**
         * Rider details; like every property in this file, each is nullable and mutable, so reads
         * need null checks.
         */
        data class UserId(
            var Name: String?,
            var _id: String?,
            var mobile_number: String?
        )
    }
}
