/*
 * Shows a driver's ride bookings in a RecyclerView, one row per non-null booking. Null entries are
 * dropped once at construction, so positions and getItemCount both refer to the filtered list.
 * Binding always fills the pickup and drop addresses. The ongoingRide flag then makes every row
 * either hide its rider details or show name, date, rating, fare, distance, time and review, with
 * the date text built by getFormattedText and getDayName.
 */
package com.brisalin.paki.pakitaxidriver.adapter

import android.support.transition.Slide
import android.support.transition.TransitionManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.response.MyRideResponse
import com.brisalin.paki.pakitaxidriver.ui.activity.MyRideActivity
import kotlinx.android.synthetic.main.myride_ongoingride_layout.view.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/*
MyRidesAdapter class used to show driver rides
 */
class MyRidesAdapter(private val myRideActivity: MyRideActivity,bookingDetails: List<MyRideResponse.Response.MyRideDetailModel.Booking?>, private val ongoingRide: Boolean) :
    RecyclerView.Adapter<MyRidesAdapter.ViewHolder>() {
    /**
     * filterNotNull builds a new list once, so later changes to the list passed in are not seen
     * here.
     */
    private val bookingDetails = bookingDetails.filterNotNull()

    private var clickedCheck: Boolean = false


    /**
     * attachToRoot is false because RecyclerView adds the row to its parent itself.
     */
    override fun onCreateViewHolder(vg: ViewGroup, viewtype: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(myRideActivity).inflate(
                R.layout.myride_ongoingride_layout,
                vg,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return bookingDetails.size
    }

    class ViewHolder(item: View) : RecyclerView.ViewHolder(item)

    private fun toggle(view: LinearLayout, clickCheck: Boolean) {

        val slide = Slide(Gravity.TOP).apply {
            duration = 50
            addTarget(view)
        }
        view.bringToFront()
        TransitionManager.beginDelayedTransition(
            view,
            slide
        )
        view.visibility = if (clickCheck) View.GONE else View.VISIBLE
    }


    /**
     * A null rating shows no stars and a null fare, distance or time shows empty, so a recycled
     * row keeps nothing of the booking it showed before. Any other exception is only printed.
     */
    override fun onBindViewHolder(vh: ViewHolder, pos: Int) {
        try {
            vh.itemView.myRide_pickupAddressTv.text = bookingDetails[pos].pickup_address
            vh.itemView.myRide_dropAddressTv.text = bookingDetails[pos].drop_address

            if (ongoingRide) {
                // ongoingRide is fixed per adapter, so every row takes the same branch and a
                // recycled row is never switched back to showing its details.
                vh.itemView.riderDetail_layout.visibility = View.GONE
            } else {
                vh.itemView.userNameTvRideDetails.text = bookingDetails[pos].user_full_name
                vh.itemView.dateTimeRideDetails.text = getFormattedText(pos)
                vh.itemView.ratingBarRideDetails.rating = bookingDetails[pos].rating ?: 0f
                vh.itemView.fareValueTvRideDetails.text = bookingDetails[pos].totalFare?.toString()
                vh.itemView.distanceValueTvRideDetails.text = bookingDetails[pos].totalDistance?.toString()
                vh.itemView.rideTimeValueRideDetails.text = bookingDetails[pos].totalTime?.toString()
                vh.itemView.reviewTvRiderDetails.text = bookingDetails[pos].review
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getFormattedText(pos: Int): String {
        try {
            val calendar: Calendar = Calendar.getInstance()
            // booked_on is read as epoch milliseconds; if it is null, !! throws here and the
            // method returns NA.
            calendar.time = Date(bookingDetails[pos].booked_on!!)
            // DAY_OF_WEEK is 1-based (Sunday = 1), getDayName expects 0-based
            val dayOfWeek = getDayName(calendar.get(Calendar.DAY_OF_WEEK) - 1)
            // The weekday is quoted so its letters print literally instead of being read as
            // pattern symbols. The rest gives a two-digit month, a two-digit year and a 12-hour
            // time with an AM/PM marker, such as Wed, then month and year, then 09:05 PM.
            val sdf = SimpleDateFormat("'$dayOfWeek' MM yy, hh:mm aa")
            return sdf.format(calendar.time)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "NA"
    }

    /**
     * Maps 0 to Sun through 6 to Sat, and any other value to an empty string. Calendar days 1 to 7
     * minus one always fall in range.
     */
    private fun getDayName(day: Int): String {
        return when (day) {
            0 -> "Sun"
            1 -> "Mon"
            2 -> "Tue"
            3 -> "Wed"
            4 -> "Thu"
            5 -> "Fri"
            6 -> "Sat"
            else -> ""
        }
    }
}
