/*
 * Models the result of ending a ride as plain data: an outer holder with a message and a nested
 * Response, which nests its own pickup and drop location types. Every property is a nullable var,
 * so any field may be null and can be changed after creation.
 */
package com.brisalin.paki.pakitaxidriver.response

data class EndRideOutResponse(
    var message: String?,
    var response : Response?
){
     /**
      * Holds booking, route, fare and rating fields; cancelReasonDriver and cancelReasonUser are
      * typed Any?, so callers must check their runtime type before using them.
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
        var drop_address: String?,
        var drop_latitude: Double?,
        var drop_location: DropLocation?,
        var drop_longitude: Double?,
        var endRide: Long?,
        var estimatedTime: String?,
        var leaveOn: Long?,
        var outCityRideType: Int?,
        var package_selected: String?,
        var pickup_address: String?,
        var pickup_latitude: Double?,
        var pickup_location: PickupLocation?,
        var pickup_longitude: Double?,
        var promoCode: String?,
        var promocodeApplied: Boolean?,
        var rating: Int?,
        var ratingsGiven: Boolean?,
        var returnBy: Int?,
        var review: String?,
        var startRideTime: Long?,
        var totalDistance: Double?,
        var totalFare: Double?,
        var totalTime: Double?,
        var type: String?,
        var user_full_name: String?,
        var user_id: String?,
        var user_mobile: String?,
        var vehicleTypeSelected: String?
    ){
        /**
         * Shares PickupLocation's shape but is a distinct type, so data-class equals never treats
         * a drop and a pickup location as equal, even with identical values.
         */
        data class DropLocation(
            var coordinates: List<Double?>?,
            var type: String?
        )
        data class PickupLocation(
            var coordinates: List<Double?>?,
            var type: String?
        )
    }
}
