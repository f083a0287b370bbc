/*
 * Robolectric tests of the chat screen over Firebase Realtime Database. chatAndSend opens the chat
 * with a fresh rider id and sends one message, and rows reads the visible list back, telling the
 * driver's messages from the rider's by which bubble is visible. One test writes a rider message
 * into the shared conversation node, checks the order and checks that a destroyed screen stops
 * listening; the other checks that a blank message is refused.
 */
package com.brisalin.paki.pakitaxidriver

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.ui.activity.ChatActivity
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * A fresh mobile number gives each run a new rider id and so a conversation room no earlier
     * run has written to.
     */
    private val riderId = "rider" + TestSupport.freshMobile()
    private lateinit var controller: ActivityController<ChatActivity>

    /** Opens the chat with the rider as the ride screen does (rider id under the empty extra key) and sends [text]. */
    private fun chatAndSend(text: String): ChatActivity {
        controller = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(TestSupport.app, ChatActivity::class.java).putExtra("", riderId)).setup()
        val chat = controller.get()
        chat.findViewById<EditText>(R.id.etMessage).setText(text)
        chat.findViewById<View>(R.id.sendMessageIV).performClick()
        // Idling runs the work the send posted to the main thread before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
        return chat
    }

    /** Each shown row as "me: text" or "rider: text", by the bubble that is visible. */
    private fun rows(chat: ChatActivity) = chat.findViewById<RecyclerView>(R.id.rvChatList).run {
        (0 until childCount).map { getChildAt(it) }.map { row ->
            if (row.findViewById<View>(R.id.senderCharLayout).visibility == View.VISIBLE)
                "me: " + row.findViewById<TextView>(R.id.tvSenderMessage).text
            else "rider: " + row.findViewById<TextView>(R.id.tvReceiverMessage).text
        }
    }

    @Test
    fun sentAndRiderMessagesAppear() {
        val driverId = TestSupport.verifiedDriver()
        val chat = chatAndSend("On my way")
        assertEquals("", chat.findViewById<EditText>(R.id.etMessage).text.toString())
        // The rider's app derives the same room from the two ids and writes its message there.
        val room = listOf(driverId, riderId).sorted().joinToString("_")
        fun riderSays(text: String) = FirebaseDatabase.getInstance().getReference("Conversation/$room").push().setValue(mapOf(
            "senderId" to riderId, "receiverId" to driverId, "message" to text, "timestamp" to (System.currentTimeMillis() / 1000).toString()))
        riderSays("Waiting at gate 2")
        // The rider's write comes back asynchronously, so the rows are polled.
        TestSupport.waitUntil("two rows") { rows(chat).size == 2 }
        assertEquals(listOf("me: On my way", "rider: Waiting at gate 2"), rows(chat))
        // A closed chat no longer listens to the room.
        controller.pause().stop().destroy()
        riderSays("Are you near?")
        shadowOf(Looper.getMainLooper()).idle()
        // The adapter count is checked, not the visible rows, so a message added off screen would
        // still show up.
        assertEquals(2, chat.findViewById<RecyclerView>(R.id.rvChatList).adapter!!.itemCount)
    }

    @Test
    fun blankMessageIsNotSent() {
        TestSupport.prefs().driverId = "driver" + TestSupport.freshMobile()
        val chat = chatAndSend("   ")
        assertEquals(chat.getString(R.string.please_enter_message), ShadowToast.getTextOfLatestToast())
        assertEquals(0, chat.findViewById<RecyclerView>(R.id.rvChatList).adapter!!.itemCount)
    }
}
