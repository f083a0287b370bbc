/*
 * Pairs a message with a non-null list of Response counters, each nullable.
 */
package com.brisalin.paki.pakitaxidriver.response

data class HomeScreenDataResponse(
    var message: String?,
    var response: List<Response>
) {
    data class Response(
        var kmsDriven: Long?,
        var todayRides: Long?,
        var yourBalance: Long?
    )
}
