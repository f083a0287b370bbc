/*
 * Robolectric tests that drive HomeActivity against the backend reached through TestSupport: each
 * test creates a verified driver, fills prefs as needed and brings the screen up with startHome.
 * Robolectric's main looper moves only when advanced, so the helpers idle it for set times and
 * waitUntil polls while backend answers, Picasso, location fixes and the socket complete. The
 * tests cover the figures and picture shown, the ride-type tabs, the map marker and the Firebase
 * position, toolbar and drawer navigation, and going offline. They also cover SOS, the GPS alert,
 * release of socket and service on destroy, logout, back handling and backend error toasts.
 */
package com.brisalin.paki.pakitaxidriver

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.TestSupport.driverCall
import com.brisalin.paki.pakitaxidriver.TestSupport.prefs
import com.brisalin.paki.pakitaxidriver.TestSupport.startHome
import com.brisalin.paki.pakitaxidriver.TestSupport.verifiedDriver
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.constant.AppConstant
import com.brisalin.paki.pakitaxidriver.ui.activity.*
import com.brisalin.paki.pakitaxidriver.ui.fragment.SettingFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Reads a TextView's text as a String, so tests can compare lists of shown values directly.
     */
    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun HomeActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Advances the paused main looper's clock by ms, running every task and delayed message that
     * falls due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Polls until the newest toast reads text; waitUntil fails under the label text if it never
     * does.
     */
    private fun toast(text: String) = waitUntil(text) { ShadowToast.getTextOfLatestToast() == text }
    /** Runs the drawer's slide to its end: Robolectric draws no frames, and drawing is what moves it. */
    private fun settle(drawer: DrawerLayout) = repeat(40) { idle(20); drawer.computeScroll() }

    /** Uploads a profile picture through driver/editprofile; returns the path the stand-in serves it at. */
    private fun uploadPicture(png: ByteArray): String {
        // The multipart body is built by hand with boundary b: this header part, then the raw PNG
        // bytes, then the closing --b-- delimiter; the answer returns the served path under the
        // same driver_profile_pic key.
        val head = "--b\r\nContent-Disposition: form-data; name=\"driver_profile_pic\"; filename=\"p.png\"\r\n\r\n"
        return JSONObject(TestSupport.backend("driver/editprofile", token = prefs().accessToken, type = "multipart/form-data; boundary=b",
            body = head.toByteArray() + png + "\r\n--b--\r\n".toByteArray())).getJSONObject("response").getString("driver_profile_pic")
    }

    @Test
    fun homeShowsDriverFiguresTabsAndPosition() {
        // Carries one booking through accept, start and end with 5 driven, so Home should later
        // show 5 km in total and 1 ride today.
        val id = verifiedDriver()
        val booking = TestSupport.book(id).getJSONObject("response").getString("booking_id")
        for (step in listOf("rides/acceptrequest", "rides/startride", "rides/endride"))
            driverCall(step, mapOf("booking_id" to booking, "distanceDriven" to "5"))
        // A 7 by 5 pixel PNG; a drawer bitmap 7 wide shows this upload was loaded.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", it) }
        prefs().driverProfilePic = uploadPicture(png.toByteArray())
        val home = startHome()
        // The figures come from the one ended ride: 5 km and 1 ride today; 181 is the balance
        // expected after it.
        assertEquals(listOf("5", "1", "181"), listOf(R.id.totalKmDrivenTv_home, R.id.todayRidesTv_home, R.id.yourBalanceTv_home).map { home.text(it) })
        assertEquals(listOf(prefs().driverName, prefs().mobileNumber), listOf(R.id.driverNameHeadSideBar, R.id.slideBarHeaderDriverNumber).map { home.text(it) })
        val picture = home.findViewById<ImageView>(R.id.iv_driverProfile_drawer)
        // Picasso batches its results after 200 ms of the (Robolectric) clock, which only runs when advanced.
        waitUntil("picture") { idle(100); (picture.drawable as? BitmapDrawable)?.bitmap?.width == 7 }

        // The tabs set the static HomeActivity.rideType: rental gives 3 and city gives 1; the
        // chosen tab turns colorPrimary and the other goes back to white.
        home.click(R.id.tv_rental)
        assertEquals(3, HomeActivity.rideType)
        assertEquals(ContextCompat.getColor(home, R.color.colorPrimary), home.findViewById<TextView>(R.id.tv_rental).currentTextColor)
        home.click(R.id.tv_city)
        assertEquals(1, HomeActivity.rideType)
        assertEquals(Color.WHITE, home.findViewById<TextView>(R.id.tv_rental).currentTextColor)

        // The map is captured from getMapAsync; the check then waits for a fix at 28.70 to give a
        // marker titled Current Position.
        var map: GoogleMap? = null
        (home.supportFragmentManager.findFragmentById(R.id.map_fragmentHome) as SupportMapFragment).getMapAsync { map = it }
        TestSupport.locationFix(28.70, 77.10)
        waitUntil("marker") { map!!.markers.any { it.position.latitude == 28.70 } }
        assertEquals(listOf("Current Position"), map!!.markers.map { it.title })
        // Listens on the Drivers node and keeps the child whose key is the driver id, whether it
        // arrives as added or changed, to check that the fix was written as currentLat,
        // currentLong and id.
        var stored: Map<*, *>? = null
        FirebaseDatabase.getInstance().getReference("Drivers").addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(s: DataSnapshot, p: String?) { if (s.key == id) stored = s.getValue(Map::class.java) }
            override fun onChildChanged(s: DataSnapshot, p: String?) = onChildAdded(s, p)
            override fun onChildRemoved(s: DataSnapshot) {}
            override fun onChildMoved(s: DataSnapshot, p: String?) {}
            override fun onCancelled(e: DatabaseError) {}
        })
        waitUntil("database") { stored != null }
        assertEquals(listOf(28.70, 77.10, id), listOf(stored!!["currentLat"], stored!!["currentLong"], stored!!["id"]))
    }

    @Test
    fun toolbarAndDrawerEntriesOpenTheirScreens() {
        verifiedDriver()
        val home = startHome()
        val screens = mapOf(R.id.iv_notifications_homeToolbar to NotificationActivity::class.java,
            R.id.iv_driverProfile_drawer to EditProfileActivity::class.java, R.id.tv_myRides to MyRideActivity::class.java,
            R.id.tv_revenue to RevenueActivity::class.java, R.id.tv_statistics to StatisticsActivity::class.java,
            R.id.tv_promotionsNOffers to PromotionsAndOffersActivity::class.java, R.id.tv_help to HelpActivity::class.java)
        // nextStartedActivity removes the intent it returns, so each click is checked against its
        // own started screen and not an earlier one.
        for ((view, screen) in screens) {
            home.click(view)
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        // Settings opens as a fragment inside Home, not as an activity, so it is checked through
        // TestSupport.shown after 100 ms of idling.
        home.click(R.id.tv_settings)
        idle(100)
        assertTrue(TestSupport.shown(home) is SettingFragment)
    }

    @Test
    fun switchTakesDriverOffline() {
        val id = verifiedDriver()
        val home = startHome()
        // createdFromResId tells which mipmap the switch shows: toggle_on while online, toggle_off
        // after one click.
        assertEquals(R.mipmap.toggle_on, shadowOf(home.findViewById<ImageView>(R.id.iv_home_switch).drawable).createdFromResId)
        home.click(R.id.iv_home_switch)
        assertEquals(R.mipmap.toggle_off, shadowOf(home.findViewById<ImageView>(R.id.iv_home_switch).drawable).createdFromResId)
        assertFalse(prefs().service_status)
        toast("Driver is offline")
        // With the driver offline, a new booking for this id is refused with the backend's
        // message.
        assertEquals("That driver is not available", TestSupport.book(id).getString("message"))
    }

    @Test
    fun sosIsSentOrSaysWhyNot() {
        verifiedDriver()
        val home = startHome()
        home.click(R.id.tv_sosEmergency)
        toast("SOS Sent Successfully!!")
        // An expired token makes the second SOS fail, and the screen shows the session message
        // instead of success.
        prefs().accessToken = "expired"
        home.click(R.id.tv_sosEmergency)
        toast("Session expired, please log in again")
    }

    /**
     * Shadowed by Robolectric, so a provider can be switched off from the test.
     */
    private val locationManager get() = TestSupport.app.getSystemService(LocationManager::class.java)
    /** A fix from the network provider, 5 s on (the interval Home asks it for). */
    private fun networkFix() {
        // Idles 5000 ms first, so Home's 5 s request interval has passed before the network fix,
        // then 100 ms so its callbacks run.
        idle(5000)
        TestSupport.locationFix(28.70, 77.10, LocationManager.NETWORK_PROVIDER)
        idle(100)
    }

    @Test
    fun gpsOffShowsOneAlertWhileFixesArrive() {
        verifiedDriver()
        startHome()
        // GPS is off before three network fixes arrive; each fix could raise the GPS alert, yet
        // exactly one dialog may be showing.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        repeat(3) { networkFix() }
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
    }

    @Test
    fun closedHomeLetsGoOfSocketServiceAndLocationUpdates() {
        verifiedDriver()
        val home = startHome()
        // Waits for the socket to connect first, so that its later disconnect is caused by
        // destroy.
        waitUntil("socket") { home.socket.connected() }
        // Pause, stop and destroy run in the order Android uses to close an activity.
        TestSupport.homeController.pause().stop().destroy()
        waitUntil("socket closed") { !home.socket.connected() }
        // One unbound connection means Home unbound the service it had bound.
        assertEquals(1, shadowOf(TestSupport.app).unboundServiceConnections.size)
        // The latest dialog is taken before the GPS change; if it is still the latest after the
        // fix, the closed screen showed nothing new.
        val last = ShadowDialog.getLatestDialog()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        networkFix()
        assertSame(last, ShadowDialog.getLatestDialog()) // no GPS alert from the closed screen
    }

    @Test
    fun logoutClearsPrefsAndOpensLogin() {
        verifiedDriver()
        val token = prefs().accessToken
        val home = startHome()
        home.click(R.id.tv_logout)
        waitUntil("login") { shadowOf(home).peekNextStartedActivity() != null }
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // NEW_TASK together with CLEAR_TASK makes Login replace the whole task, so back cannot
        // return to Home.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        // Logout empties driverId and accessToken and clears isLoggedIn.
        assertEquals(listOf("", "", false), listOf(prefs().driverId, prefs().accessToken, prefs().isLoggedIn))
        assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast())
        // The token kept from before logout is refused with 401, so logout also ended the session
        // on the backend.
        assertEquals(401, driverCall("driver/gethomescreendata", token = token).getInt("status"))
    }

    @Test
    fun backClosesDrawerPopsFragmentsThenLeavesOnDoubleBack() {
        verifiedDriver()
        val home = startHome()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // DrawerLayout moves only while drawing, which Robolectric does not do, so settle steps
        // computeScroll until the slide ends.
        home.click(R.id.iv_menu_homeToolbar)
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        // Back first closes an open drawer instead of leaving.
        home.onBackPressed()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        home.click(R.id.tv_settings)
        idle(1000)
        // With Settings shown, back pops it: the back stack empties and the home toolbars are
        // visible again.
        home.onBackPressed()
        idle(100)
        assertEquals(0, home.supportFragmentManager.backStackEntryCount)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.home_toolbars).visibility)
        // Double-back rule: the first back shows the exit toast, and a back after
        // BACK_PRESS_TIME_INTERVAL has passed only shows it again (two toasts, not finishing). A
        // back within the interval, here 500 ms before it ends, finishes the activity.
        val exit = home.getString(R.string.back_press_exit_line)
        val before = ShadowToast.shownToastCount()
        home.onBackPressed()
        assertEquals(exit, ShadowToast.getTextOfLatestToast())
        idle(AppConstant.BACK_PRESS_TIME_INTERVAL + 100)
        home.onBackPressed()
        assertEquals(before + 2, ShadowToast.shownToastCount())
        assertFalse(home.isFinishing)
        idle(AppConstant.BACK_PRESS_TIME_INTERVAL - 500)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun homeShowsWhyTheBackendFailed() {
        verifiedDriver()
        prefs().accessToken = "expired"
        // The token is expired before Home starts, so the home-screen data load fails and its
        // reason is shown as a toast.
        startHome { true }
        toast("Session expired, please log in again")
    }
}
