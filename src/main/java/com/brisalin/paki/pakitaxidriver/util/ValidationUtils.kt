package com.brisalin.paki.pakitaxidriver.util

object ValidationUtils {

    /**
     * A mobile number is 6 to 15 digits.
     */
    fun isValidMobile(mobile: String): Boolean = mobile.matches("\\d{6,15}".toRegex())
}
