/*
 * Defines the server location and the relative endpoint paths that ApiServices uses in its
 * annotations. The three public URLs are built from one private host constant through string
 * templates, which a const val allows because every piece is itself a constant.
 */
package com.brisalin.paki.pakitaxidriver.constant

interface NetworkConstants {
    companion object {
        private const val IP_ADDRESS = "www.backend.example"

        private const val LOCAL_ADDRESS = "192.168.0.160:3000"
        /**
         * Retrofit requires a base URL that ends in "/". Because the paths below have no leading
         * slash, DRIVER_SIGNUP resolves to BASE_URL plus "driver/driver_signup"; a leading "/"
         * would resolve from the host root instead.
         */
        const val BASE_URL = "https://$IP_ADDRESS/"
        const val BASE_IMAGE_URL = "https://$IP_ADDRESS/"
        const val LOCAL_SOCKET_URL = "https://$IP_ADDRESS/"

        /**
         * Each path is relative to BASE_URL and must stay without a leading slash to keep that
         * resolution.
         */
        const val DRIVER_SIGNUP = "driver/driver_signup"
        const val OTP_VERIFICATION = "driver/verify_driver"
        const val EDIT_PROFILE = "driver/editprofile"
        const val ACCEPT_RIDE = "rides/acceptride"
        const val START_RIDE = "rides/startride"
        const val ACCEPT_ADVANCE_BOOK = "rides/acceptrequest"
        const val REJECT_ADVANCE_BOOK = "rides/rejectrequest"
        const val DRIVER_ARRIVED = "rides/driverarrived"
        const val END_RIDE = "rides/endride"
        const val END_RENTAL = "rides/endriderental"
        const val END_RIDE_OUTCITY = "rides/endrideoutcity"
        const val CANCEL_BOOKING = "rides/cancelbookingbydriver"
        const val SERVICE_STATUS = "driver/change_service_status"
        const val MY_RIDE = "driver/driverrides"
        const val INVOICE = "rides/getcurrentinvoice"
        const val DELETE_ACCOUNT = "driver/deleteaccount"
        const val ON_GOING_RIDE = "rides/ongoingridedriver"
        const val HOME_SCREEN_DATA = "driver/gethomescreendata"
        const val GET_CONTENT_USER = "admin/get_content_user"
        const val LOGOUT = "rides/logout"
        const val GET_CONNECTION_REQUEST = "rides/getconnectionrequestdriver"
        const val GET_DISCONNECT_REQUEST = "rides/disconnectconnectionstatusdriver"
        /**
         * This value matches the path that ApiServices.rejectRide writes inline instead of reading
         * this constant.
         */
        const val REJECT_RIDE = "rides/rejectride"
        const val REPORT = "rides/reportdriver"
        const val SOS_EMERGENCY = "rides/sendsos"
    }
}
