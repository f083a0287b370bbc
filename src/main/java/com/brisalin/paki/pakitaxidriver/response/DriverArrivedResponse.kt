/*
 * Has the same shape as AcceptRideResponse: a non-null message and a UserBean response.
 */
package com.brisalin.paki.pakitaxidriver.response

import com.brisalin.paki.pakitaxidriver.bean.UserBean

data class DriverArrivedResponse(
    var message: String,
    var response: UserBean
)
