/*
 * Shows and sends one-to-one chat messages through Firebase Realtime Database. init derives a room
 * id from the driver's id and the other user's id, stores it in SharedPreferenceUtil, attaches the
 * adapter and starts a child listener on Conversation/<room>; each message delivered there is
 * appended to list and the RecyclerView refreshed. Sending pushes a new child under the same room
 * and overwrites RecentChat/<room> with that message, so the listener shows sent messages too.
 * onDestroy detaches the listener.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.adapter.AdapterChatList
import com.brisalin.paki.pakitaxidriver.bean.ChatResponseBean
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import kotlinx.android.synthetic.main.activity_chating.*

class ChatActivity : BaseActivity(), View.OnClickListener {
    private var progressDialog: ProgressDialog? = null
    private var receiver_type: String = ""
    private var list: ArrayList<ChatResponseBean> = ArrayList()
    private var msgType: String = ""
    private var time: String = ""
    private var senderId: String = ""
    private var userId: String = ""
    private var chatRoomId: String = ""
    private var msgImageUrl: String = ""
    private var userReference: DatabaseReference? = null
    private lateinit var rootReference: DatabaseReference //get root node
    private lateinit var messageReference: DatabaseReference //get message reference
    private lateinit var recentChatReference: DatabaseReference //get recent chat reference
    private var messageListener: ChildEventListener? = null //listens to the room's messages

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chating)
        init(savedInstanceState)
        initControl()
    }

    override fun init(savedInstanceState: Bundle?) {
        if (intent.hasExtra(""))
            userId = intent.getStringExtra("")

        senderId = SharedPreferenceUtil.getInstance(this@ChatActivity).driverId

        // Ordering the two ids by string comparison gives both sides the same room: with userId
        // "b7" and senderId "a3", each device builds "a3_b7".
        chatRoomId = if (userId.compareTo(senderId) < 0)
            userId + "_" + senderId
        else
            senderId + "_" + userId

        //Save chatRoomId
        SharedPreferenceUtil.getInstance(this@ChatActivity).setChatRoomId(chatRoomId)

        // The adapter is attached before fetchMessage, so setMyAdapter normally only needs
        // notifyDataSetChanged.
        rvChatList.adapter = AdapterChatList(this@ChatActivity, list)

        rootReference = FirebaseDatabase.getInstance().reference
        messageReference = rootReference.child("Conversation")
        recentChatReference = rootReference.child("RecentChat")

        // Must run after messageReference is set above, since fetchMessage and onDestroy both read
        // that lateinit field.
        fetchMessage(chatRoomId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The room's listener goes with the screen, so a finished chat gets no more messages.
        messageListener?.let { messageReference.child(chatRoomId).removeEventListener(it) }
    }

    override fun initControl() {
        iv_back_chat.setOnClickListener(this)
        sendMessageIV.setOnClickListener(this)

        etMessage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Keeps the newest message in view on every edit.
                rvChatList.scrollToPosition(list.size - 1)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })

        etMessage.setOnClickListener {
            rvChatList.scrollToPosition(list.size - 1)
        }
    }

    override fun onClick(p0: View?) {
        when (p0!!.id) {
            R.id.iv_back_chat -> {
                finish()
            }

            R.id.sendMessageIV -> {
                // Sending is skipped when no other user id came with the intent, so no message is
                // written without a recipient.
                if (userId.isNotEmpty()) {
                    sendMessageToFirebase(etMessage.text.toString())
                }
            }

        }
    }

    private fun sendMessageToFirebase(message: String) {

        // Seconds since the epoch as text, e.g. 1700000000123 ms becomes "1700000000".
        time = (System.currentTimeMillis() / 1000).toString()

        if (message.isBlank()) {
            Toast.makeText(this@ChatActivity, getString(R.string.please_enter_message), Toast.LENGTH_SHORT).show()
        } else {
            msgType = if (message.isNotBlank())
                "1"
            else
                "2"

            val chatMessage = ChatResponseBean(senderId, userId, message, time)
            // push() adds a child with a generated key, keeping every message in the room; the
            // RecentChat write replaces the room's single entry with the latest one.
            messageReference.child(chatRoomId).push().setValue(chatMessage)
            recentChatReference.child(chatRoomId).setValue(chatMessage)
            // Clearing the field triggers the TextWatcher, which scrolls to the last item.
            etMessage.setText("")
            msgImageUrl = ""
        }
    }

    private fun fetchMessage(node: String) { //node is room_id
        // Firebase calls onChildAdded once for each message already in the room and then for each
        // new one, so this both loads history and follows the chat.
        messageListener = messageReference.child(node).addChildEventListener(object : ChildEventListener {
            override fun onCancelled(p0: DatabaseError) {}

            override fun onChildMoved(p0: DataSnapshot, p1: String?) {}

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {
                if (p0.exists()) {
                    val chatMessage = p0.getValue(ChatResponseBean::class.java)!!
                    list.add(chatMessage)
                    setMyAdapter()
                }
            }

            override fun onChildAdded(p0: DataSnapshot, p1: String?) {
                if (p0.exists()) {
                    // Each snapshot is mapped to ChatResponseBean and appended to the end of list
                    // in arrival order.
                    val chatMessage = p0.getValue(ChatResponseBean::class.java)!!
                    list.add(chatMessage)
                    setMyAdapter()
                }
            }

            override fun onChildRemoved(p0: DataSnapshot) {}
        })
    }

    private fun setMyAdapter() {
        if (rvChatList.adapter == null)
            rvChatList.adapter = AdapterChatList(this@ChatActivity, list)
        else
            rvChatList.adapter!!.notifyDataSetChanged()

        // Runs after each appended message so the newest one stays on screen.
        rvChatList.scrollToPosition(list.size - 1)
    }
}
