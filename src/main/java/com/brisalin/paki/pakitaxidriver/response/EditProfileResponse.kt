/*
 * Carries a message and a nested Response of profile fields; all properties are nullable and
 * mutable.
 */
package com.brisalin.paki.pakitaxidriver.response

data class EditProfileResponse(
    var message: String?,
    var response: Response?
) {
    data class Response(
        var Full_Name: String?,
        var _id: String?,
        var country_code: String?,
        var driver_profile_pic: String?,
        var mobile_number: String?
    )
}
