/*
 * Pairs a message with one nested Response invoice record; all fields nullable.
 */
package com.brisalin.paki.pakitaxidriver.response

data class InvoiceResponse(
    var message: String?,
    var response: Response?
) {
    data class Response(
        var _id: String?,
        var booking_id: String?,
        var drop_address: String?,
        var fareTrip: Double?,
        var pickup_address: String?,
        var promoCode: String?,
        var promocodeApplied: Boolean?,
        var riderDiscount: Int?,
        var totalDistance: Double?,
        var totalFare: Double?
    )
}
