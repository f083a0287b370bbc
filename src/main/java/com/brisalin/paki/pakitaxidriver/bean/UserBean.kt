/*
 * Holds one user's record: flags as Int, location and timestamps as String, plus tokens and
 * contact, service, booking and points data. None of its fields has a default, so every field must
 * be supplied. The first sixteen fields are mutable and the last five are read-only.
 */
package com.brisalin.paki.pakitaxidriver.bean

data class UserBean(
        var is_email_verify: Int,
        var profile_image: String,
        var latitude: String,
        var longitude: String,
        var is_profile_create: Int,
        var notification_status: Int,
        var _id: String,
        var emailId: String,
        var password: String,
        var device_token: String,
        var created_on: String,
        var modified_on: String,
        var device_type: String,
        var access_token: String,
        var country_code: String,
        var is_blocked: Int,
        val mobile_number: String,
        val service_status: Boolean,
        val booking_status: Int,
        val cancelReasonDriver: String,
        val pakiPointsEarned: Int)
