/*
 * Models a rides response as a message plus a list of entries, each pairing an id with bookings
 * sorted into cancelled, completed, ongoing and upcoming lists.
 */
package com.brisalin.paki.pakitaxidriver.response

data class MyRideResponse(
    var message: String?,
    var response: List<Response?>?
) {
    data class Response(
        var _id: String?,
        var array: MyRideDetailModel?
    ) {
        /**
         * Each of the four lists, and each booking inside them, may be null, so readers must check
         * both.
         */
        data class MyRideDetailModel(
            var cancelled_booking: List<Booking?>?,
            var completed_booking: List<Booking?>?,
            var ongoing_booking: List<Booking?>?,
            var upcoming_booking: List<Booking?>?
        ) {
            /**
             * Holds one booking's details; every field is nullable, distance is a whole number and
             * fare a decimal.
             */
            data class Booking(
                var booked_on: Long?,
                var booking_id: String?,
                var booking_status: String?,
                var driver_id: String?,
                var drop_address: String?,
                var pickup_address: String?,
                var rating: Float?,
                var ratingsGiven: Boolean?,
                var review: String?,
                var totalDistance: Int?,
                var totalTime: Long?,
                var totalFare: Double?,
                var user_full_name: String?
            )
        }
    }
}
