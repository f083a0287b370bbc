/*
 * Models a reply as nested data classes: an outer message plus a Response carrying a driver's
 * profile, flags and tokens, which in turn nests a Location. Every property is a nullable var, so
 * an absent value stays null and callers must null-check before use.
 */
package com.brisalin.paki.pakitaxidriver.response

/**
 * equals, hashCode and toString are generated from both properties, so two replies are equal when
 * their message and nested Response match.
 */
data class OtpVerifyResponse(
    var message: String?,
    var response: Response?
) {
    /**
     * Fields typed Any? accept values of any type, so readers must check the runtime type before
     * casting. Int flags such as is_approved have no range enforced here.
     */
    data class Response(
        var CNIC: String?,
        var CNIC2: String?,
        var CNIC_back_image: String?,
        var CNIC_front_image: String?,
        var Full_Name: String?,
        var _id: String?,
        var access_token: String?,
        var address: String?,
        var addressImage: String?,
        var averageRating: Double?,
        var backImage: String?,
        var city: String?,
        var comments: String?,
        var country_code: String?,
        var created_on: Any?,
        var currentVehicle: Any?,
        var device_token: String?,
        var device_type: String?,
        var driver_profile_pic: String?,
        var driving_license_image: String?,
        var email: Any?,
        var franchise_id: String?,
        var frontImage: String?,
        var isBusy: Int?,
        var isDeleted: Int?,
        var is_approved: Int?,
        var is_blocked: Int?,
        var is_driver_verify: Int?,
        var is_profile_created: Int?,
        var is_verified: Int?,
        var lastLogin: String?,
        var latitude: String?,
        var location: Location?,
        var longitude: String?,
        var mobile_number: String?,
        var modified_on: Any?,
        var pakiPointsEarned: Int?,
        var password: Any?,
        var reference_mobile_number: String?,
        var reference_name: String?,
        var reference_relation: String?,
        var remark: String?,
        var service_status: Boolean?,
        var updateRequestApproved: Int?,
        var vehicle_id: String?,
        var verification_code: String?
    ) {
        // The full name is OtpVerifyResponse.Response.Location, and nothing fixes the length of
        // coordinates.
        data class Location(
            var coordinates: List<Double>?,
            var default: List<Any>?,
            var type: String?
        )
    }
}
