/*
 * Lists notification posts as rows that show only the message, and lets the owner delete a row by
 * position. The adapter holds the ArrayList it was given, not a copy, so removeAt also changes the
 * caller's list. It then passes the removed post to the callback and tells RecyclerView which row
 * went away.
 */
package com.brisalin.paki.pakitaxidriver.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brisalin.paki.pakitaxi.database.PakiPost
import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.ui.activity.NotificationActivity
import kotlinx.android.synthetic.main.notification_list_layout.view.*

import java.util.ArrayList

/*
NotificationAdapter will show notification messages
 */
class NotificationAdapter (
    private val notificationActivity: NotificationActivity,
    private val lists: ArrayList<PakiPost>,
    private val callback: NotificationAdapterCallback
) :
    RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(notificationActivity)
                .inflate(R.layout.notification_list_layout, parent, false)
        )

    override fun getItemCount() = lists.size

    override fun onBindViewHolder(vh: ViewHolder, pos: Int) {
        vh.itemView.notificationMessage.text = lists[pos].message
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface NotificationAdapterCallback {
        fun onDeleteAction(item: PakiPost)
    }

    /**
     * An out-of-range position throws from removeAt before the callback or notification runs.
     * notifyItemRemoved comes after the list change, so getItemCount already matches.
     */
    fun removeAt(position: Int) {
        val item = lists.removeAt(position)

        callback.onDeleteAction(item)
        notifyItemRemoved(position)
    }
}
