/*
 * Holds one chat message's sender, receiver, text and timestamp; each field defaults to empty.
 */
package com.brisalin.paki.pakitaxidriver.bean

data class ChatResponseBean(
        var senderId: String = "",
        var receiverId: String = "",
        var message: String = "",
        var timestamp: String = ""

)
