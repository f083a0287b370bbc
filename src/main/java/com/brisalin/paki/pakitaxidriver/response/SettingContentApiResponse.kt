package com.brisalin.paki.pakitaxidriver.response

/**
 * A content page: its type, shown as the title, and its HTML content.
 */
data class SettingContentApiResponse(
    var message: String?,
    var response: Response?
) {
    data class Response(
        var content_type: String?,
        var content: String?
    )
}
