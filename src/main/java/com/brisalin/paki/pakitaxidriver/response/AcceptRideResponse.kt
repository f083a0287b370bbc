/*
 * Pairs a non-null message with a UserBean payload held in response.
 */
package com.brisalin.paki.pakitaxidriver.response

import com.brisalin.paki.pakitaxidriver.bean.UserBean

data class AcceptRideResponse(
    var message: String,
    var response: UserBean
)
