/*
 * Every field here is nullable, and the nested Response holds only channel_id.
 */
package com.brisalin.paki.pakitaxidriver.response

data class CallConnectApiResponse(
    var message: String?,
    var response: Response?
) {
    data class Response(
        var channel_id: String?
    )
}
