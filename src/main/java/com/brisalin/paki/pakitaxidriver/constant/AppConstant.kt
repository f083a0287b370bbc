/*
 * Holds app-wide compile-time constants in an interface companion object, read as
 * AppConstant.NAME: preference and channel names, request codes, delays, validation regexes,
 * booking-type strings, numeric ride states and intent or broadcast keys. Each is a const val, so
 * its value is inlined where it is read, and a change takes effect only once the reading code is
 * recompiled.
 */
package com.brisalin.paki.pakitaxidriver.constant

interface AppConstant {
    companion object {
        const val PREFRENCE_NAME: String = "app_pref"
        const val IMAGE_LOADER_CODE: Int = 100
        /**
         * 1 * 1000 and 2 * 1000 are folded at compile time to 1000 and 2000.
         */
        const val FASTEST_INTERVAL: Long = 1 * 1000
        const val INTERVAL: Long = 2 * 1000
        const val DELAY_FOR_LOAD_LOCATION: Long = 2000
        const val DELAY_FOR_NEXT_SCREEN = 2000L
        const val USER_ID: String = ""
        const val EMAIL_PATTERN: String = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$"
        const val MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2200
        const val MIN_LENGTH_PASSWORD = 8
        const val GALLERY_REQUEST = 8
        const val CAMERA_REQUEST = 5
        const val REQUEST_CODE_LOCATION = 7
        const val PERMISSIONS_REQUEST_LOCATION = 19
        const val DEFAULT_AMOUNT: String = "0.00"
        /**
         * The lookaheads demand at least one digit and one uppercase letter within 8 to 255
         * characters, so "Abcdefg1" matches and "abcdefg1" does not. Its lower bound equals
         * MIN_LENGTH_PASSWORD.
         */
        const val PASSWORD_PATTERN: String = "^(?=.*\\d)(?=.*[A-Z]).{8,255}$"
        const val INSTANT: String = "instant"
        const val RENTAL: String = "rental"
        const val CHANNEL_ID: String = "channel_id"
        const val CITY: String = "city"
        const val GPS_REQUEST: Int = 33
        const val OUTCITY: String = "outcity"
        /**
         * Ride states are distinct Ints from 0 to 7, so code compares them by equality, and a new
         * state needs an unused value.
         */
        const val NO_BOOKING: Int = 0
        const val DRIVER_ASSIGNED: Int = 1
        const val USER_CANCELLED: Int = 2
        const val DRIVER_CANCELLED: Int = 3
        const val SCHEDULED_REMINDER: Int = 4
        const val DRIVER_ARRIVED: Int = 5
        const val STARTED_RIDE: Int = 6
        const val END_RIDE: Int = 7
        const val BACK_PRESS_TIME_INTERVAL = 2000L
        /**
         * This is an HTML numeric character reference, so it shows as a symbol only where the text
         * is parsed as HTML.
         */
        const val BOLD_POINT = "&#8226;"
        const val BOOKING_NOTIFICATION_BROADCAST_ACTION = "com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity"
        const val NOTIFICATION_TYPE = "notification_type"
        const val CALL_CONNECTION_NOTIFICATION = "com.brisalin.paki.pakitaxidriver.ui.activity.AudioCallActivity"
        const val CALL_TO = 0
        const val CALL_FROM = 1
        const val RECENT_CHAT = "RecentChat"
        const val SUFFIX_CHATS = "Conversation"
        const val CALLING_STATUS = "calling_status"
        const val OUTGOING = "outgoing"
        const val RIDE_STATE = "RIDE_STATE"
        const val SEARCH_TYPE = "searchType"
    }
}
