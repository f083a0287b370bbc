/*
 * Holds a message and a UserBean; unlike the other responses here, neither field is nullable.
 */
package com.brisalin.paki.pakitaxidriver.response

import com.brisalin.paki.pakitaxidriver.bean.UserBean

data class OnCancelBookingResponse(
    var message: String,
    var response: UserBean
)
