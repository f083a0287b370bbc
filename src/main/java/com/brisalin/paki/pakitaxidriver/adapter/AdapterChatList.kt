/*
 * Binds chat messages to RecyclerView rows, showing each as a sent or received bubble with its
 * time of day. Each bind compares the message's sender id with the driver id from shared
 * preferences, shows the matching layout and hides the other. Timestamps are turned into
 * milliseconds before formatting. For every row after the first, the holder also records the
 * previous message's time.
 */
package com.brisalin.paki.pakitaxidriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.bean.ChatResponseBean
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil

import kotlinx.android.synthetic.main.chat_row.view.*

import java.text.SimpleDateFormat
import java.util.Date

class AdapterChatList(private val context: Context, var list: ArrayList<ChatResponseBean>) :
    RecyclerView.Adapter<AdapterChatList.Holder>() {

    var IMAGE_BASE_URL = "http://203.0.113.10:8000/"
    /**
     * Milliseconds in one day: 1000 × 60 × 60 × 24 = 86,400,000, which fits in an Int.
     */
    private var ONE_DAY_MILIS: Int = 1000 * 60 * 60 * 24


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v =
            LayoutInflater.from(context).inflate(R.layout.chat_row, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Every timestamp must be all digits, because toLong throws NumberFormatException
        // otherwise and the bind fails.
        // 10-digit timestamps are in seconds, longer ones in milliseconds

        if (position != 0) {
            // For example, "1700000000" (10 digits) becomes 1,700,000,000,000 ms, while a 13-digit
            // value is used unchanged.
            if (list[position].timestamp.length == 10) {
                holder.createdAt =
                    list[position].timestamp.toLong() * 1000
            } else {
                holder.createdAt =
                    list[position].timestamp.toLong()
            }

            // Reads the message before this one, which is why position 0 skips this block.
            if (list[position - 1].timestamp.length == 10) {
                holder.previousCreatedAt =
                    list[position - 1].timestamp.toLong() * 1000
            } else {
                holder.previousCreatedAt =
                    list[position - 1].timestamp.toLong()
            }

            // Age of the previous message, in milliseconds, measured from now.
            var diff = System.currentTimeMillis() - holder.previousCreatedAt

            if (diff > ONE_DAY_MILIS) {

            }
        }

        // A row shows as sent only when its sender id equals the stored driver id; every other row
        // shows as received.
        if (list[position].senderId.equals(SharedPreferenceUtil.getInstance(context).driverId)) {

            // Both visibilities are set on every bind because a recycled holder keeps the ones
            // from its last row.
            holder.itemView.senderCharLayout.visibility = View.VISIBLE
            holder.itemView.receiverCharLayout.visibility = View.GONE

            holder.itemView.tvSenderMessage.text = list[position].message

            if (list[position].timestamp.length == 10) {
                holder.createdAt =
                    list[position].timestamp.toLong() * 1000
            } else {
                holder.createdAt =
                    list[position].timestamp.toLong()
            }

            val date = Date(holder.createdAt)
            // hh is the 12-hour clock with an AM/PM marker, in the default time zone, so 13:05
            // shows as 01:05 PM.
            val formatter = SimpleDateFormat("hh:mm a")
            val dateFormatted = formatter.format(date)

            holder.itemView.tvSenderChatTime.text = dateFormatted

        } else {


            holder.itemView.receiverCharLayout.visibility = View.VISIBLE
            holder.itemView.senderCharLayout.visibility = View.GONE

            holder.itemView.tvReceiverMessage.text = list[position].message

            if (list[position].timestamp.length == 10) {
                holder.createdAt =
                    list[position].timestamp.toLong() * 1000
            } else {
                holder.createdAt =
                    list[position].timestamp.toLong()
            }

            val date = Date(holder.createdAt)
            val formatter = SimpleDateFormat("hh:mm a")
            val dateFormatted = formatter.format(date)

            holder.itemView.tvReceiverChatTime.text = dateFormatted

        }

    }

    private fun findDate(createdAt: Long): String {
        val formatter = SimpleDateFormat("dd/MM/yyyy")
        return formatter.format(createdAt)
    }

    /**
     * Both times are in milliseconds. At position 0 previousCreatedAt keeps whatever value it had
     * before.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var createdAt: Long = 0
        var previousCreatedAt: Long = 0
    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
