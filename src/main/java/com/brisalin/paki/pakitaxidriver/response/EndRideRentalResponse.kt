/*
 * Holds the result of ending a rental ride as plain data: a message plus a nested Response with
 * booking, location, timing and fare fields, all nullable.
 */
package com.brisalin.paki.pakitaxidriver.response

/**
 * Both properties are nullable vars, so callers must null-check message and response before use.
 */
data class EndRideRentalResponse(
    var message: String?,
    var response: Response?
) {
    /**
     * Timestamps such as booked_on, endRide and pickup_time are Long values, and the pickup point
     * appears both as separate latitude and longitude fields and as pickup_location.
     */
    data class Response(
        var _id: String?,
        var booked_on: Long?,
        var booking_id: String?,
        var booking_status: Int?,
        var cancelReasonDriver: Any?,
        var cancelReasonUser: Any?,
        var distanceDriven: Double?,
        var driverAssigned: Int?,
        var driver_id: String?,
        var drop_location: DropLocation?,
        var endRide: Long?,
        var estimatedTime: String?,
        var leaveOn: Int?,
        var outCityRideType: Int?,
        var package_selected: String?,
        var pickup_address: String?,
        var pickup_latitude: Double?,
        var pickup_location: PickupLocation?,
        var pickup_longitude: Double?,
        var pickup_time: Long?,
        var promoCode: String?,
        var promocodeApplied: Boolean?,
        var rating: Int?,
        var ratingsGiven: Boolean?,
        var returnBy: Int?,
        var review: String?,
        var totalDistance: Double?,
        var totalFare: Double?,
        var totalTime: Double?,
        var type: String?,
        var user_full_name: String?,
        var user_id: String?,
        var user_mobile: String?,
        var vehicleTypeSelected: String?
    ) {
        /**
         * Coordinates here are nullable Int values, unlike PickupLocation's Double list.
         */
        data class DropLocation(
            var coordinates: List<Int?>?,
            var type: String?
        )

        /**
         * The list and each element in it may be null.
         */
        data class PickupLocation(
            var coordinates: List<Double?>?,
            var type: String?
        )
    }
}
