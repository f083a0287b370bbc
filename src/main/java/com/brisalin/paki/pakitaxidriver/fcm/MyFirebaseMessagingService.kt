/*
 * Turns incoming push data messages into effects for the driver app. onMessageReceived reads the
 * numeric notification_type. For types 2 and 3 it copies booking fields into the shared
 * preferences, and for type 9 it keeps a channel id. It then broadcasts the type and shows a
 * notification, except for type 10, which opens the audio call screen instead. After the branch,
 * roomImplementation stores the body and booking id as a timestamped PakiPost on a background
 * thread. The fields notification_type, message and channel_id carry state from onMessageReceived
 * into the notification builders, so the builders must run after those fields are set for the
 * current message.
 */
package com.brisalin.paki.pakitaxidriver.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.util.Log

import com.brisalin.paki.pakitaxi.database.PakiDatabase
import com.brisalin.paki.pakitaxi.database.PakiPost
import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.ui.activity.AudioCallActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Assigned only inside roomImplementation, just before its single use there.
     */
    lateinit var db: PakiDatabase

    val TAG = "FirebaseMessageData"
    /**
     * Only type 9 messages set this, so later notifications of other types still carry the last
     * received value, or "" if none has arrived yet.
     */
    private var channel_id = ""
    /**
     * Built on first access, when the service already has an application context.
     */
    val prefs by lazy { SharedPreferenceUtil.getInstance(applicationContext) }
    /**
     * Stays -1 until the first data message; both notification builders read it as an intent
     * extra.
     */
    var notification_type = -1
    /**
     * This field outlives each message, so a message without "body" empties it.
     */
    var message = ""

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)

        // A null message throws here before anything else runs.
        Log.e(TAG, "onMessageReceived " + remoteMessage!!.data)
        // Messages without a data payload skip all handling, including the database write.
        if (!remoteMessage.data.isEmpty()) {

            val data = remoteMessage.data
            // Every data message must carry notification_type as a decimal integer. A missing key
            // throws through !!, and text such as "abc" throws NumberFormatException, so nothing
            // after this line runs.
            notification_type = data.get("notification_type")!!.toInt()
            if (data.get("body") != null)
                message= data.get("body")!!
            else
                message = ""

            // The broadcast has no target component. It reaches receivers registered for the
            // HomeActivity class name as action, carrying the type and, for type 9, the channel
            // id.
            val intent = Intent()
            intent.putExtra("notification_type", notification_type)
            intent.action = HomeActivity::class.java.name

            when (notification_type) {

                9 -> {
                    // Type 9 requires channel_id and _id. The channel id is kept in the field so
                    // sendNotificationTicket can put it into the tap intent.
                    channel_id = remoteMessage.data.get("channel_id")!!
                    prefs._id = remoteMessage.data.get("_id")!!
                    intent.putExtra("channel_id", channel_id)

                    sendBroadcast(intent)
                    sendNotificationTicket(message)
                }
                2 -> {
                    // Keys read with !! must be present. Keys read with toString() never fail,
                    // because a missing value becomes the literal text "null"; for example, a
                    // message without drop_address stores "null". Clearing
                    // bookingDialogShownStatus lets a new booking dialog be shown.
                    prefs.bookingDialogShownStatus = false
                    prefs.bookingRequest = true
                    prefs.userName=remoteMessage.data.get("user_full_name")!!
                    prefs.fare=remoteMessage.data.get("totalFare")!!
                    prefs.userMobileNumber=remoteMessage.data.get("mobile")!!
                    prefs.bookingId = remoteMessage.data.get("booking_id").toString()
                    prefs.bookedOn = remoteMessage.data.get("booked_on").toString()
                    prefs.pickupAddress = remoteMessage.data.get("pickup_address").toString()
                    prefs.dropAddress = remoteMessage.data.get("drop_address").toString()
                    prefs.bookingDist = remoteMessage.data.get("totalDistance").toString()
                    prefs.userPickupLat = remoteMessage.data.get("pickup_latitude").toString()
                    prefs.userPickupLon = remoteMessage.data.get("pickup_longitude").toString()
                    prefs.dropLocationLat = remoteMessage.data.get("drop_latitude").toString()
                    prefs.dropLocationLon = remoteMessage.data.get("drop_longitude").toString()
                    prefs.userId = remoteMessage.data.get("user_id").toString()
                    prefs.vehicleTypeSelected = remoteMessage.data.get("vehicleTypeSelected").toString()
                    // totalTime must be an integer string such as "25". promocodeApplied becomes
                    // true only for "true" in any letter case, and any other text gives false.
                    prefs.totalTime = remoteMessage.data.get("totalTime")!!.toInt()
                    prefs.promocodeApplied = remoteMessage.data.get("promocodeApplied")!!.toBoolean()
                    prefs.promoCode = remoteMessage.data.get("promoCode").toString()

                    sendBroadcast(intent)
                    sendNotificationTicket(message)
                }

                3 -> {
                    // Fills the same preferences as type 2, but reads user_name and user_mobile,
                    // skips booked_on and leaves bookingDialogShownStatus untouched.
                    prefs.bookingRequest = true
                    prefs.userName=remoteMessage.data.get("user_name")!!
                    prefs.fare=remoteMessage.data.get("totalFare")!!
                    prefs.userMobileNumber=remoteMessage.data.get("user_mobile")!!
                    prefs.bookingId = remoteMessage.data.get("booking_id").toString()
                    prefs.pickupAddress = remoteMessage.data.get("pickup_address").toString()
                    prefs.dropAddress = remoteMessage.data.get("drop_address").toString()
                    prefs.bookingDist = remoteMessage.data.get("totalDistance").toString()
                    prefs.userPickupLat = remoteMessage.data.get("pickup_latitude").toString()
                    prefs.userPickupLon = remoteMessage.data.get("pickup_longitude").toString()
                    prefs.dropLocationLat = remoteMessage.data.get("drop_latitude").toString()
                    prefs.dropLocationLon = remoteMessage.data.get("drop_longitude").toString()
                    prefs.userId = remoteMessage.data.get("user_id").toString()
                    prefs.vehicleTypeSelected = remoteMessage.data.get("vehicleTypeSelected").toString()
                    prefs.totalTime = remoteMessage.data.get("totalTime")!!.toInt()
                    prefs.promocodeApplied = remoteMessage.data.get("promocodeApplied")!!.toBoolean()
                    prefs.promoCode = remoteMessage.data.get("promoCode").toString()

                    sendBroadcast(intent)
                    sendNotificationTicket(message)
                }

                10 -> {
                    // Sends no broadcast; the call screen is opened directly.
                    sendNotificationTicketToAudioCall(message)
                }
                else ->{
                    // Any other type, for example 5, is only broadcast and shown, with no
                    // preference changes.
                    sendBroadcast(intent)
                    sendNotificationTicket(message)
                }
            }
            // Runs after the branch, so a failing store cannot stop the broadcast or notification
            // already sent.
            roomImplementation(remoteMessage)
        }
    }

    private fun sendNotificationTicket(message: String) {
        val context: Context = this@MyFirebaseMessagingService
        val intent = Intent(context, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notification_type", notification_type)
        intent.putExtra("channel_id", channel_id)
        // toInt keeps the low 32 bits of the millisecond clock, so the value can be negative:
        // 1583416000000 becomes -1426932224.
        val id = System.currentTimeMillis().toInt()
        // The same id as the request code keeps each notification's PendingIntent apart, so tapping
        // an older notification delivers its own extras.
        val contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The builder's channel id is this id as text, matching the channel created below on
        // Android O and later, so each notification gets its own high-importance channel.
        val mBuilder = NotificationCompat.Builder(context, id.toString())
        mBuilder
                .setContentTitle("Paki Taxi")
                .setContentText(message)
                .setSmallIcon(R.mipmap.login_logo)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setGroup("cAom.brisalin.paki.pakitaxidriver.fcm")
                .setStyle(NotificationCompat.BigTextStyle())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(contentIntent)

        // Define the notification settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                    id.toString(),
                    "Paki Taxi",
                    NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.description = message
            notificationChannel.lightColor = Color.CYAN
            notificationChannel.canShowBadge()
            notificationChannel.setShowBadge(true)
            mNotificationManager.createNotificationChannel(notificationChannel)
        }
        // Display notification
        mNotificationManager.notify(System.currentTimeMillis().toInt(), mBuilder.build())
    }

    /**
     * Records each data message as a PakiPost built from the current time in milliseconds, that
     * time as formatted text, the body and the booking id. Absent keys are stored as the text
     * "null".
     */
    private fun roomImplementation(remoteMessage: RemoteMessage) {

        try {

            val time = System.currentTimeMillis()

            // hh with aa gives a 12-hour time plus a marker, for example "05/Mar/2020, 02:05 PM",
            // in the default locale.
            val dateFormat = SimpleDateFormat("dd/MMM/yyyy, hh:mm aa")
            val date = Date(time)

            val actualDate = dateFormat.format(date)

            // A null instance throws through !! and is caught below, like any formatting error.
            db = PakiDatabase.getInstance(this)!!

            val post = PakiPost(time, actualDate, remoteMessage.data.get("body").toString(), remoteMessage.data.get("booking_id").toString())
            // The insert runs on the IO scheduler. Both subscribe callbacks are empty, so a failed
            // insert is dropped without any log, as is anything caught below.
            Single.fromCallable {
                db.postDao().insertAll(post)
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({}, {})
        } catch (e: Exception) {
        }
    }

    /**
     * Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK because there is no calling
     * activity. The screen opens first, and then a notification is posted.
     */
    private fun sendNotificationTicketToAudioCall(message: String) {
        val context: Context = this@MyFirebaseMessagingService

        val intent = Intent(context, AudioCallActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notification_type", notification_type)
        startActivity(intent)

        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val id = System.currentTimeMillis().toInt()
        val mBuilder = NotificationCompat.Builder(context, id.toString())
        // No content intent is set, so tapping opens nothing. The message appears only as expanded
        // big text, with no plain content text.
        mBuilder
                .setContentTitle("Paki Taxi")
                .setSmallIcon(R.mipmap.login_logo)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setGroup("cAom.brisalin.paki.pakitaxidriver.fcm")
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_MAX)

        // Define the notification settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                    id.toString(),
                    "Paki Taxi",
                    NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.description = message
            notificationChannel.lightColor = Color.CYAN
            notificationChannel.canShowBadge()
            notificationChannel.setShowBadge(true)
            mNotificationManager.createNotificationChannel(notificationChannel)
        }
        // Display notification
        mNotificationManager.notify(id, mBuilder.build())
    }
}
