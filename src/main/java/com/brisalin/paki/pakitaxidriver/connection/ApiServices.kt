/*
 * Declares the Retrofit contract for the driver backend, so that each driver action becomes an
 * HTTP request whose parsed reply comes back as an RxJava Observable of a typed response. Those
 * actions include signup, OTP check, ride accept, start, arrive, end or cancel, calls, SOS,
 * reports and profile edits. Endpoint paths come from NetworkConstants and are resolved against
 * the base URL of the Retrofit instance that creates the service. Every method except driverSignup
 * and getMapDirectionJson sends the session token in an access_token header. Most calls are
 * form-encoded POSTs, editProfile is multipart, and rejectRide and getMapDirectionJson are GETs.
 */
package com.brisalin.paki.pakitaxidriver.connection

import com.brisalin.paki.pakitaxidriver.constant.NetworkConstants
import com.brisalin.paki.pakitaxidriver.model.DirectionResults
import com.brisalin.paki.pakitaxidriver.response.AcceptAdvanceRideResponse
import com.brisalin.paki.pakitaxidriver.response.AcceptRideResponse
import com.brisalin.paki.pakitaxidriver.response.CallConnectApiResponse
import com.brisalin.paki.pakitaxidriver.response.CallDisconnectApiResponse
import com.brisalin.paki.pakitaxidriver.response.DeleteAccApiResponse
import com.brisalin.paki.pakitaxidriver.response.DriverArrivedResponse
import com.brisalin.paki.pakitaxidriver.response.DriverSignUpResponse
import com.brisalin.paki.pakitaxidriver.response.EditProfileResponse
import com.brisalin.paki.pakitaxidriver.response.EndRideOutResponse
import com.brisalin.paki.pakitaxidriver.response.EndRideRentalResponse
import com.brisalin.paki.pakitaxidriver.response.EndRideResponse
import com.brisalin.paki.pakitaxidriver.response.HitSOSResponse
import com.brisalin.paki.pakitaxidriver.response.HomeScreenDataResponse
import com.brisalin.paki.pakitaxidriver.response.InvoiceResponse
import com.brisalin.paki.pakitaxidriver.response.LogOutApiResponse
import com.brisalin.paki.pakitaxidriver.response.MyRideResponse
import com.brisalin.paki.pakitaxidriver.response.OnCancelBookingResponse
import com.brisalin.paki.pakitaxidriver.response.OnGoingRideApiResponse
import com.brisalin.paki.pakitaxidriver.response.OtpVerifyResponse
import com.brisalin.paki.pakitaxidriver.response.RejectAdvanceRideResponse
import com.brisalin.paki.pakitaxidriver.response.RejectRideResponse
import com.brisalin.paki.pakitaxidriver.response.ReportApiResponse
import com.brisalin.paki.pakitaxidriver.response.ServiceAvailabilityResponse
import com.brisalin.paki.pakitaxidriver.response.SettingContentApiResponse
import com.brisalin.paki.pakitaxidriver.response.StartRideResponse

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime from these annotations. With the RxJava call
 * adapter that these Observable return types need, a request is sent only when the Observable is
 * subscribed, and a non-2xx status arrives as an error rather than as a response item.
 */
interface ApiServices {

    @FormUrlEncoded
    @POST(NetworkConstants.SOS_EMERGENCY)
    fun hitSOS(@Header("access_token") access_token: String,
               @Field("driver_id") driver_id: String,
               @Field("location") location: String): Observable<HitSOSResponse>

    /**
     * byDriver is an Int and goes on the wire as its decimal text, so 1 is sent as "1".
     */
    @FormUrlEncoded
    @POST(NetworkConstants.REPORT)
    fun reportApi(@Header("access_token") access_token: String,
                  @Field("complaintDescription") complaintDescription: String,
                  @Field("driver_id") driver_id: String,
                  @Field("byDriver") byDriver: Int): Observable<ReportApiResponse>

    /**
     * The path is written inline and equals NetworkConstants.REJECT_RIDE, so a change to one has
     * to be mirrored in the other. The only input this GET carries is the access_token header.
     */
    @GET("rides/rejectride")
    fun rejectRide(@Header("access_token") access_token: String): Observable<RejectRideResponse>

    /**
     * callDuration is a Long sent as decimal text; nothing here converts its unit, so the server
     * receives whatever value the caller measured.
     */
    @POST(NetworkConstants.GET_DISCONNECT_REQUEST)
    @FormUrlEncoded
    fun callDisconnectApi(@Header("access_token") access_token: String,
                          @Field("user_id") user_id: String,
                          @Field("_id") _id: String,
                          @Field("callDuration") callDuration: Long): Observable<CallDisconnectApiResponse>

    /**
     * The field name reciever_id goes on the wire exactly as written, so renaming it changes the
     * request the server receives.
     */
    @POST(NetworkConstants.GET_CONNECTION_REQUEST)
    @FormUrlEncoded
    fun callConnectApi(@Header("access_token") access_token: String,
                       @Field("reciever_id") reciever_id: String): Observable<CallConnectApiResponse>

    /**
     * is_user is a Boolean and is encoded as the text true or false.
     */
    @POST(NetworkConstants.LOGOUT)
    @FormUrlEncoded
    fun logOutApi(@Header("access_token") access_token: String,
                  @Field("is_user") is_user: Boolean,
                  @Field("_id") _id: String): Observable<LogOutApiResponse>

    @POST(NetworkConstants.GET_CONTENT_USER)
    @FormUrlEncoded
    fun getSettingContentApi(@Header("access_token") access_token: String,
                             @Field("content_type") content_type: String): Observable<SettingContentApiResponse>

    @POST(NetworkConstants.HOME_SCREEN_DATA)
    @FormUrlEncoded
    fun homeScreenDataApi(@Header("access_token") access_token: String,
                          @Field("driver_id") driver_id: String): Observable<HomeScreenDataResponse>

    @POST(NetworkConstants.ON_GOING_RIDE)
    @FormUrlEncoded
    fun onGoingRideStatusApi(@Header("access_token") access_token: String,
                            @Field("driver_id") driver_id: String): Observable<OnGoingRideApiResponse>

    @POST(NetworkConstants.DELETE_ACCOUNT)
    @FormUrlEncoded
    fun deleteAccApi(@Header("access_token") access_token: String,
                     @Field("_id") _id: String): Observable<DeleteAccApiResponse>

    @POST(NetworkConstants.INVOICE)
    @FormUrlEncoded
    fun invoiceDetails(@Header("access_token") access_token: String,
                       @Field("booking_id") booking_id: String): Observable<InvoiceResponse>

    @POST(NetworkConstants.MY_RIDE)
    @FormUrlEncoded
    fun callMyRidesDetailApi(@Header("access_token") access_token: String,
                             @Field("driver_id") driver_id: String): Observable<MyRideResponse>

    /**
     * This is the one backend call without an access_token header. latitude and longitude arrive
     * here already as strings, so their precision and format are set by the caller.
     */
    @FormUrlEncoded
    @POST(NetworkConstants.DRIVER_SIGNUP)
    fun driverSignup(@Field("mobile_number") mobile_number: String,
                     @Field("country_code") country_code: String,
                     @Field("device_token") device_token: String,
                     @Field("device_type") device_type: String,
                     @Field("latitude") latitude: String,
                     @Field("longitude") longitude: String): Observable<DriverSignUpResponse>

    /**
     * The annotation value Verification_code, with its capital V, is what the server receives; the
     * Kotlin parameter name is never sent.
     */
    @FormUrlEncoded
    @POST(NetworkConstants.OTP_VERIFICATION)
    fun otpVerify(@Header("access_token") access_token: String,
                  @Field("Verification_code") verificationCode: String): Observable<OtpVerifyResponse>

    /**
     * In this multipart request, language travels as a part named "language" whose content type
     * comes from its RequestBody, while the picture part carries its own name and headers.
     * Retrofit skips a null part, so leaving driver_profile_pic at its default sends only the
     * language.
     */
    @Multipart
    @POST(NetworkConstants.EDIT_PROFILE)
    fun editProfile(@Header("access_token") access_token: String,
                    @Part("language") language: RequestBody,
                    @Part driver_profile_pic: MultipartBody.Part? = null): Observable<EditProfileResponse>

    @POST(NetworkConstants.ACCEPT_RIDE)
    @FormUrlEncoded
    fun acceptRide(@Header("access_token") access_token: String,
                   @Field("booking_id") booking_id: String): Observable<AcceptRideResponse>

    @POST(NetworkConstants.START_RIDE)
    @FormUrlEncoded
    fun onStartRideApi(@Header("access_token") access_token: String,
                       @Field("booking_id") booking_id: String): Observable<StartRideResponse>

    /**
     * Unlike acceptRide, both advance-booking calls send driver_id alongside booking_id.
     */
    @FormUrlEncoded
    @POST(NetworkConstants.ACCEPT_ADVANCE_BOOK)
    fun onAcceptAdvanceBooking(@Header("access_token") access_token: String,
                               @Field("driver_id") driver_id: String,
                               @Field("booking_id") booking_id: String): Observable<AcceptAdvanceRideResponse>

    @FormUrlEncoded
    @POST(NetworkConstants.REJECT_ADVANCE_BOOK)
    fun onRejectAdvanceBooking(@Header("access_token") access_token: String,
                               @Field("driver_id") driver_id: String,
                               @Field("booking_id") booking_id: String): Observable<RejectAdvanceRideResponse>

    @POST(NetworkConstants.DRIVER_ARRIVED)
    @FormUrlEncoded
    fun onDriverArrived(@Header("access_token") access_token: String,
                        @Field("booking_id") booking_id: String): Observable<DriverArrivedResponse>

    /**
     * distanceDriven is a Double encoded through its toString, so 12.5 is sent as "12.5". The
     * out-of-city variant has the same fields and differs only in path and response type, while
     * the rental variant has no id field.
     */
    @POST(NetworkConstants.END_RIDE)
    @FormUrlEncoded
    fun onEndRideApi(@Header("access_token") access_token: String,
                     @Field("booking_id") booking_id: String,
                     @Field("distanceDriven") distanceDriven: Double,
                     @Field("id") id: String): Observable<EndRideResponse>

    @POST(NetworkConstants.END_RIDE_OUTCITY)
    @FormUrlEncoded
    fun onEndRideOutcityApi(@Header("access_token") access_token: String,
                            @Field("booking_id") booking_id: String,
                            @Field("distanceDriven") distanceDriven: Double,
                            @Field("id") id: String): Observable<EndRideOutResponse>

    @POST(NetworkConstants.END_RENTAL)
    @FormUrlEncoded
    fun onEndRideRentalApi(@Header("access_token") access_token: String,
                           @Field("booking_id") booking_id: String,
                           @Field("distanceDriven") distanceDriven: Double): Observable<EndRideRentalResponse>

    /**
     * cancelReasonDriver is free text; form encoding escapes spaces and symbols, so the caller
     * passes it raw.
     */
    @POST(NetworkConstants.CANCEL_BOOKING)
    @FormUrlEncoded
    fun onCancelBooking(@Header("access_token") access_token: String,
                        @Field("booking_id") booking_id: String,
                        @Field("cancelReasonDriver") cancelReasonDriver: String,
                        @Field("id") id: String): Observable<OnCancelBookingResponse>

    /**
     * service_status is sent as the text true or false.
     */
    @POST(NetworkConstants.SERVICE_STATUS)
    @FormUrlEncoded
    fun driverAvailability(@Header("access_token") access_token: String,
                           @Field("service_status") service_status: Boolean): Observable<ServiceAvailabilityResponse>

    /**
     * The path is relative, so the host comes from whichever Retrofit instance creates this
     * service, not from here. All five values, including key, travel in the query string, and
     * origin and destination must be formatted by the caller.
     */
    @GET("maps/api/directions/json")
    fun getMapDirectionJson(@Query("origin") origin: String,
                            @Query("destination") destination: String,
                            @Query("sensor") sensor: String,
                            @Query("mode") mode: String,
                            @Query("key") key: String): Observable<DirectionResults>
}
