/*
 * Keeps the driver's session, profile, location and current-booking fields in one private
 * preferences file, behind typed getters and setters. Every accessor goes through prefs(), which
 * opens the file once and then reuses it. Writes use apply, so the new value is in memory at once
 * and reaches disk in the background. Strings default to empty unless a getter names another
 * default, booleans to false, and numbers to zero, or NO_BOOKING for bookingStatus.
 */
package com.brisalin.paki.pakitaxidriver.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.brisalin.paki.pakitaxidriver.constant.AppConstant;

/**
 * One instance for the app, stored in the preferences file AppConstant.PREFRENCE_NAME. The file
 * is opened on the first read or write, not in getInstance, so an activity may call getInstance
 * from a field initialiser before it has a context.
 */
public class SharedPreferenceUtil {

    /**
     * Set on the first getInstance call and kept for the life of the process; later calls ignore
     * their context argument.
     */
    private static SharedPreferenceUtil instance;

    /**
     * The context from that first call is held for the instance's lifetime, but only its
     * application context is used to open the file.
     */
    private final Context context;
    private SharedPreferences preferences;

    private SharedPreferenceUtil(Context context) {
        this.context = context;
    }

    /**
     * synchronized makes two threads asking at the same moment get the same instance.
     */
    public static synchronized SharedPreferenceUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferenceUtil(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        // The platform hands back one shared object per file name, so opening the file again would
        // yield the same preferences.
        if (preferences == null) {
            preferences = context.getApplicationContext().getSharedPreferences(AppConstant.PREFRENCE_NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    private String getString(String key, String defValue) {
        // Returns defValue when the key was never written or after deletePreferences.
        return prefs().getString(key, defValue);
    }

    private void putString(String key, String value) {
        // apply returns at once; a read right after it already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    private boolean getBoolean(String key) {
        // Every boolean field reads false until written, so a fresh or cleared file is logged out
        // with no ride started.
        return prefs().getBoolean(key, false);
    }

    private void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Clears every stored value, as on logout.
     */
    public void deletePreferences() {
        // Also wipes bookingStatus, which then reads NO_BOOKING, and the coordinates, which read
        // "0.0" again.
        prefs().edit().clear().apply();
    }

    /**
     * Sent as the first argument of each backend call that BookingDetailFragment and
     * AudioCallActivity make.
     */
    public String getAccessToken() { return getString("accessToken", ""); }
    public void setAccessToken(String value) { putString("accessToken", value); }

    public String getMobileNumber() { return getString("mobileNumber", ""); }
    public void setMobileNumber(String value) { putString("mobileNumber", value); }

    public String getCountryCode() { return getString("countryCode", ""); }
    public void setCountryCode(String value) { putString("countryCode", value); }

    public String getDeviceToken() { return getString("deviceToken", ""); }
    public void setDeviceToken(String value) { putString("deviceToken", value); }

    public String getDeviceType() { return getString("deviceType", ""); }
    public void setDeviceType(String value) { putString("deviceType", value); }

    /**
     * "0.0" until a fix is stored; LoginActivity waits while either coordinate is "0.0".
     */
    public String getCurrentLocationLat() { return getString("currentLocationLat", "0.0"); }
    /**
     * GPSTracker writes the latitude here as text on each fix, together with the longitude below.
     */
    public void setCurrentLocationLat(String value) { putString("currentLocationLat", value); }

    public String getCurrentLocationLon() { return getString("currentLocationLon", "0.0"); }
    public void setCurrentLocationLon(String value) { putString("currentLocationLon", value); }

    /**
     * BookingDetailFragment sends this to fetch the ongoing ride.
     */
    public String getDriverId() { return getString("driverId", ""); }
    public void setDriverId(String value) { putString("driverId", value); }

    public boolean getService_status() { return getBoolean("service_status"); }
    public void setService_status(boolean value) { putBoolean("service_status", value); }

    /**
     * Stored with the float type, and SharedPreferences throws when a key is read as a different
     * type, so keep both accessors on the float methods.
     */
    public float getAverageRating() { return prefs().getFloat("averageRating", 0f); }
    public void setAverageRating(float value) { prefs().edit().putFloat("averageRating", value).apply(); }

    public String getDriverProfilePic() { return getString("driverProfilePic", ""); }
    public void setDriverProfilePic(String value) { putString("driverProfilePic", value); }

    public String getDriverName() { return getString("driverName", ""); }
    public void setDriverName(String value) { putString("driverName", value); }

    /**
     * BookingDetailFragment stores it from the ongoing-ride fetch and sends it with arrival and
     * cancellation.
     */
    public String getBookingId() { return getString("bookingId", ""); }
    public void setBookingId(String value) { putString("bookingId", value); }

    public String getBookedOn() { return getString("bookedOn", ""); }
    public void setBookedOn(String value) { putString("bookedOn", value); }

    public String getUserId() { return getString("userId", ""); }
    public void setUserId(String value) { putString("userId", value); }

    public String getPickupAddress() { return getString("pickupAddress", ""); }
    public void setPickupAddress(String value) { putString("pickupAddress", value); }

    public String getDropAddress() { return getString("dropAddress", ""); }
    public void setDropAddress(String value) { putString("dropAddress", value); }

    /**
     * Pickup and drop coordinates hold the text of the numbers, as BookingDetailFragment writes
     * them; they read empty while no booking is stored.
     */
    public String getUserPickupLat() { return getString("userPickupLat", ""); }
    public void setUserPickupLat(String value) { putString("userPickupLat", value); }

    public String getUserPickupLon() { return getString("userPickupLon", ""); }
    public void setUserPickupLon(String value) { putString("userPickupLon", value); }

    public String getDropLocationLat() { return getString("dropLocationLat", ""); }
    public void setDropLocationLat(String value) { putString("dropLocationLat", value); }

    public String getDropLocationLon() { return getString("dropLocationLon", ""); }
    public void setDropLocationLon(String value) { putString("dropLocationLon", value); }

    public String getVehicleTypeSelected() { return getString("vehicleTypeSelected", ""); }
    public void setVehicleTypeSelected(String value) { putString("vehicleTypeSelected", value); }

    public String getFare() { return getString("fare", ""); }
    public void setFare(String value) { putString("fare", value); }

    /**
     * Stored as an int, so, like averageRating, this key must be read and written only with the
     * int methods.
     */
    public int getTotalTime() { return prefs().getInt("totalTime", 0); }
    public void setTotalTime(int value) { prefs().edit().putInt("totalTime", value).apply(); }

    public String getPromoCode() { return getString("promoCode", ""); }
    public void setPromoCode(String value) { putString("promoCode", value); }

    public boolean getPromocodeApplied() { return getBoolean("promocodeApplied"); }
    public void setPromocodeApplied(boolean value) { putBoolean("promocodeApplied", value); }

    public String getBookingDist() { return getString("bookingDist", ""); }
    public void setBookingDist(String value) { putString("bookingDist", value); }

    /**
     * The rider's name here is also what AudioCallActivity shows as the caller.
     */
    public String getUserName() { return getString("userName", ""); }
    public void setUserName(String value) { putString("userName", value); }

    public String getUserMobileNumber() { return getString("userMobileNumber", ""); }
    public void setUserMobileNumber(String value) { putString("userMobileNumber", value); }

    /**
     * BookingDetailFragment skips loading the picture while this is blank.
     */
    public String getUserImage() { return getString("userImage", ""); }
    public void setUserImage(String value) { putString("userImage", value); }

    /**
     * The default is NO_BOOKING rather than zero, so a cleared file reads as having no booking;
     * BookingDetailFragment writes DRIVER_ARRIVED here on arrival.
     */
    public int getBookingStatus() { return prefs().getInt("bookingStatus", AppConstant.NO_BOOKING); }
    public void setBookingStatus(int value) { prefs().edit().putInt("bookingStatus", value).apply(); }

    public boolean getBookingAcceptedStatus() { return getBoolean("bookingAcceptedStatus"); }
    public void setBookingAcceptedStatus(boolean value) { putBoolean("bookingAcceptedStatus", value); }

    public boolean getBookingRejectedStatus() { return getBoolean("bookingRejectedStatus"); }
    public void setBookingRejectedStatus(boolean value) { putBoolean("bookingRejectedStatus", value); }

    public boolean getBookingDialogShownStatus() { return getBoolean("bookingDialogShownStatus"); }
    public void setBookingDialogShownStatus(boolean value) { putBoolean("bookingDialogShownStatus", value); }

    /**
     * Callers use both forms: the property bookingRequest and isBookingRequest().
     */
    public boolean getBookingRequest() { return getBoolean("bookingRequest"); }
    public boolean isBookingRequest() { return getBookingRequest(); }
    public void setBookingRequest(boolean value) { putBoolean("bookingRequest", value); }

    /**
     * BookingDetailFragment sets this to false when the driver arrives.
     */
    public boolean getRideStartedStatus() { return getBoolean("rideStartedStatus"); }
    public void setRideStartedStatus(boolean value) { putBoolean("rideStartedStatus", value); }

    /**
     * Sent with a cancellation from BookingDetailFragment; empty if never stored.
     */
    public String getChatRoomId() { return getString("chatRoomId", ""); }
    public void setChatRoomId(String value) { putString("chatRoomId", value); }

    /**
     * AudioCallActivity sends this id when it reports the end of a call; it is kept under a
     * separate key from driverId.
     */
    public String get_id() { return getString("_id", ""); }
    public void set_id(String value) { putString("_id", value); }

    /**
     * A cleared or new file reads as logged out.
     */
    public boolean isLoggedIn() { return getBoolean("loggedIn"); }
    public void setLoggedIn(boolean value) { putBoolean("loggedIn", value); }
}
