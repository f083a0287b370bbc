/*
 * Lists rides grouped by status and lets the user switch between kinds of trip. onCreate wires the
 * click handlers, hides the content and starts one request. The success handler stores up to four
 * per-kind models by their position in the response, then fills the four status cards from the
 * model that matches bookingType. Tapping a kind tab changes bookingType, collapses every list and
 * fetches again. Tapping a status header expands that list and collapses the others. The click
 * handler and the response handler share bookingType, the four models and the four expand flags.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.adapter.MyRidesAdapter
import com.brisalin.paki.pakitaxidriver.response.MyRideResponse
import com.brisalin.paki.pakitaxidriver.util.ErrorUtil
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_my_ride.*

class MyRideActivity : BaseActivity(), View.OnClickListener {


    // Built on first use, which is the request started at the end of onCreate, so the activity
    // context is ready by then; it supplies the access token and driver id for every fetch.
    private val prefs : SharedPreferenceUtil by lazy { SharedPreferenceUtil.getInstance(this) }
    // The four models are filled only by position in the response list (index 0, 1, 2, 3 in that
    // order) and are read later by whichever bookingType branch runs.
    private var instantModel : MyRideResponse.Response.MyRideDetailModel? = null
    private var rentalModel : MyRideResponse.Response.MyRideDetailModel? = null
    private var cityModel : MyRideResponse.Response.MyRideDetailModel? = null
    private var outCityModel : MyRideResponse.Response.MyRideDetailModel? = null
    // Picks which stored model the response handler renders. The tab handlers set "city",
    // "outcity" or "rental", and "city" is the value used on the first load from onCreate.
    private var bookingType : String = "city"
    // Each flag records whether its status list is expanded. At most one is true at a time,
    // because opening any list first calls closeAllRvUI, which clears all four.
    private var ongoingEntryCheck:Boolean = false
    private var cancelledEntryCheck:Boolean = false
    private var upcomingEntryCheck:Boolean = false
    private var completedEntryCheck:Boolean = false



    // setContentView must come before initControl and initUI, because both touch synthetic views
    // from this layout. The request starts last, so the content is already hidden and only the
    // progress bar shows until a response arrives.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_ride)
        init(savedInstanceState)
        initControl()
        initUI()
        callMyRideDetailsApi()
    }

    // Hides both the empty-state text and the cards, so neither flashes before the first response
    // decides which one to show.
    private fun initUI() {
        myRide_noRideText.visibility = View.GONE
        myRide_cityFragment.visibility = View.GONE
    }

    // Used when the response holds at least one entry. Card visibility inside the container is
    // then decided per status list.
    private fun showCvs() {
        myRide_noRideText.visibility = View.GONE
        myRide_cityFragment.visibility = View.VISIBLE

    }
    // Used when the response list is empty: it shows the empty-state text in place of the cards.
    private fun hideCvs(){
        myRide_noRideText.visibility = View.VISIBLE
        myRide_cityFragment.visibility = View.GONE
    }

    override fun init(savedInstanceState: Bundle?) {}

    override fun initControl() {
        iv_back_from_myRide.setOnClickListener(this)
        myRideCityLayout.setOnClickListener(this)
        myRideoutcityLayout.setOnClickListener(this)
        myRideRentalLayout.setOnClickListener(this)
        ongoingRideMenuLayout.setOnClickListener(this)
        completedRideMenuLayout.setOnClickListener(this)
        cancelledRideMenuLayout.setOnClickListener(this)
        upcomingRideMenuLayout.setOnClickListener(this)

    }

    // Kind tabs refetch and re-render, status headers toggle their list, and the back icon defers
    // to the normal back handling. Ids not matched here are ignored.
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.iv_back_from_myRide -> {
                onBackPressed()
            }

            // Each kind tab follows the same three steps: highlight this tab, collapse every list
            // so no stale expansion carries over, then fetch again. The request carries no booking
            // type, so the new bookingType only takes effect when the response is handled.
            R.id.myRideCityLayout -> {
                bookingType = "city"
                initBookingTypeUI(citySelectionLineTv,cityTv)
                closeAllRvUI()
                callMyRideDetailsApi()
            }

            R.id.myRideoutcityLayout -> {
                bookingType = "outcity"
                initBookingTypeUI(outcitySelectionLineTv,outcityTv)
                closeAllRvUI()
                callMyRideDetailsApi()
            }

            R.id.myRideRentalLayout -> {
                bookingType = "rental"
                initBookingTypeUI(rentalSelectionLineTv,rentalTv)
                closeAllRvUI()
                callMyRideDetailsApi()
            }

            // The four status headers act as an accordion. A second tap on an open list closes
            // only that list. A tap on a closed one collapses all lists before opening it, which
            // keeps only one list open.
            R.id.cancelledRideMenuLayout -> {
                if(cancelledEntryCheck){
                    cancelledRideRv.visibility = View.GONE
                    cancelledEntryCheck = false
                }else{
                    closeAllRvUI()
                    cancelledRideRv.visibility = View.VISIBLE
                    cancelledEntryCheck = true
                }
            }

            R.id.completedRideMenuLayout -> {
                if(completedEntryCheck){
                    completedRideRv.visibility = View.GONE
                    completedEntryCheck = false
                }else{
                    closeAllRvUI()
                    completedRideRv.visibility = View.VISIBLE
                    completedEntryCheck = true
                }
            }

            R.id.ongoingRideMenuLayout -> {
                if(ongoingEntryCheck){
                    ongoingRideRv.visibility = View.GONE
                    ongoingEntryCheck = false
                }else {
                    closeAllRvUI()
                    ongoingRideRv.visibility = View.VISIBLE
                    ongoingEntryCheck = true
                }
            }

            R.id.upcomingRideMenuLayout -> {
                if(upcomingEntryCheck){
                    upcomingRideRv.visibility = View.GONE
                    upcomingEntryCheck = false
                }else {
                    closeAllRvUI()
                    upcomingRideRv.visibility = View.VISIBLE
                    upcomingEntryCheck = true
                }
            }
        }

    }

    // Runs the request on the io scheduler and delivers the result or error on the main thread,
    // because both handlers change views.
    private fun callMyRideDetailsApi() {
        showProgressBar(true)
        apiService.callMyRidesDetailApi(prefs.accessToken,prefs.driverId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ myRidesDetailApiSuccess(it) }, { myRidesDetailApiFailure(it) })
    }

    // Clears the progress bar before delegating, so the screen is not left loading. The error is
    // shown against the root layout.
    private fun myRidesDetailApiFailure(throwable: Throwable?) {
        showProgressBar(false)
        ErrorUtil.handlerGeneralError(this, myRide_layout, throwable!!)
    }

    // The progress bar is hidden first on every path. If the whole response object is null,
    // nothing else changes: the cards and empty text keep their previous visibility.
    private fun myRidesDetailApiSuccess(myRideResponse: MyRideResponse?) {
        showProgressBar(false)
        if (myRideResponse != null) {
        if (myRideResponse.response!!.size > 0){
            showCvs()
            // Maps list position to kind. For example, a response of size 3 sets instantModel,
            // rentalModel and cityModel from indices 0, 1 and 2 and leaves outCityModel as it was;
            // on a first load that is null, so the "outcity" tab then hides all four cards. A size
            // above 4 matches no branch, so no model is updated.
            when(myRideResponse.response!!.size){
                1 -> {instantModel = myRideResponse.response?.get(0)?.array}
                2 -> {instantModel = myRideResponse.response?.get(0)?.array
                    rentalModel = myRideResponse.response?.get(1)?.array}
                3 -> {instantModel = myRideResponse.response?.get(0)?.array
                    rentalModel = myRideResponse.response?.get(1)?.array
                    cityModel = myRideResponse.response?.get(2)?.array}
                4 -> {instantModel = myRideResponse.response?.get(0)?.array
                    rentalModel = myRideResponse.response?.get(1)?.array
                    cityModel = myRideResponse.response?.get(2)?.array
                    outCityModel = myRideResponse.response?.get(3)?.array}
            }
            // Every branch reads the four status lists from one stored model and shows or hides
            // each card on its own, so a kind can show any mix of the four cards.
            when(bookingType){
                "city" -> {val ongoingModel = cityModel?.ongoing_booking
                    val completedModel = cityModel?.completed_booking
                    val cancelledModel = cityModel?.cancelled_booking
                    val upcomingModel = cityModel?.upcoming_booking
                    // A missing list, as when the response has no entry for this tab, or an empty
                    // one hides the whole card rather than showing an empty RecyclerView.
                    if (!ongoingModel.isNullOrEmpty()) {
                        ongoingCv.visibility = View.VISIBLE
                        // Of the four lists, only the ongoing one passes true as the adapter's
                        // third argument. A fresh adapter replaces the old one on every response.
                        ongoingRideRv.adapter = MyRidesAdapter(this, ongoingModel,true)
                    }else{
                        ongoingCv.visibility = View.GONE
                    }

                    if(!completedModel.isNullOrEmpty()){
                        completedCv.visibility = View.VISIBLE
                        completedRideRv.adapter = MyRidesAdapter(this,completedModel,false)
                    }else{
                        completedCv.visibility = View.GONE
                    }
                    if(!cancelledModel.isNullOrEmpty()){
                        cancelledCv.visibility = View.VISIBLE
                        cancelledRideRv.adapter = MyRidesAdapter(this,cancelledModel,false)
                    }else{
                        cancelledCv.visibility = View.GONE
                    }
                    if(!upcomingModel.isNullOrEmpty()){
                        upcomingCv.visibility = View.VISIBLE
                        upcomingRideRv.adapter = MyRidesAdapter(this,upcomingModel,false)
                    }else{
                        upcomingCv.visibility = View.GONE
                    }
                }

                "rental" -> {val ongoingModel = rentalModel?.ongoing_booking
                    val completedModel = rentalModel?.completed_booking
                    val cancelledModel = rentalModel?.cancelled_booking
                    val upcomingModel = rentalModel?.upcoming_booking

                    if(!ongoingModel.isNullOrEmpty()){
                        ongoingCv.visibility = View.VISIBLE
                        ongoingRideRv.adapter = MyRidesAdapter(this,ongoingModel,true)
                    }else{
                        ongoingCv.visibility = View.GONE
                    }
                    if (!completedModel.isNullOrEmpty()){
                        completedCv.visibility = View.VISIBLE
                        completedRideRv.adapter = MyRidesAdapter(this,completedModel,false)
                    }else{
                        completedCv.visibility = View.GONE
                    }
                    if (!cancelledModel.isNullOrEmpty()){
                        cancelledCv.visibility = View.VISIBLE
                        cancelledRideRv.adapter = MyRidesAdapter(this,cancelledModel,false)
                    }else{
                        cancelledCv.visibility = View.GONE
                    }
                    if(!upcomingModel.isNullOrEmpty()){
                        upcomingCv.visibility = View.VISIBLE
                        upcomingRideRv.adapter = MyRidesAdapter(this,upcomingModel,false)
                    }else{
                        upcomingCv.visibility = View.GONE
                    }}

                "outcity" -> {val ongoingModel = outCityModel?.ongoing_booking
                    val completedModel = outCityModel?.completed_booking
                    val cancelledModel = outCityModel?.cancelled_booking
                    val upcomingModel = outCityModel?.upcoming_booking
                    if(!ongoingModel.isNullOrEmpty()){
                        ongoingCv.visibility = View.VISIBLE
                        ongoingRideRv.adapter = MyRidesAdapter(this,ongoingModel,true)
                    }else{
                        ongoingCv.visibility = View.GONE
                    }
                    if(!completedModel.isNullOrEmpty()){
                        completedCv.visibility = View.VISIBLE
                        completedRideRv.adapter = MyRidesAdapter(this,completedModel,false)
                    }else{
                        completedCv.visibility = View.GONE
                    }
                    if (!cancelledModel.isNullOrEmpty()){
                        cancelledCv.visibility = View.VISIBLE
                        cancelledRideRv.adapter = MyRidesAdapter(this,cancelledModel,false)
                    }else{
                        cancelledCv.visibility = View.GONE
                    }
                    if (!upcomingModel.isNullOrEmpty()){
                        upcomingCv.visibility = View.VISIBLE
                        upcomingRideRv.adapter = MyRidesAdapter(this,upcomingModel,false)
                    }else{
                        upcomingCv.visibility = View.GONE
                    }}

                "instant" -> {val ongoingModel = instantModel?.ongoing_booking
                    val completedModel = cityModel?.completed_booking
                    val cancelledModel = cityModel?.cancelled_booking
                    val upcomingModel = cityModel?.upcoming_booking
                    if(ongoingModel!!.isNotEmpty()){
                        ongoingCv.visibility = View.VISIBLE
                        ongoingRideRv.adapter = MyRidesAdapter(this,cityModel!!.ongoing_booking!!, true)
                    } else {
                        ongoingCv.visibility = View.GONE
                    }
                    if (completedModel!!.isNotEmpty()){
                        completedCv.visibility = View.VISIBLE
                        completedRideRv.adapter = MyRidesAdapter(this,completedModel, false)
                    } else {
                        completedCv.visibility = View.GONE
                    }
                    if(cancelledModel!!.isNotEmpty()){
                        cancelledCv.visibility = View.VISIBLE
                        cancelledRideRv.adapter = MyRidesAdapter(this,cancelledModel, false)
                    }else {
                        cancelledCv.visibility = View.GONE
                    }
                    if (upcomingModel!!.isNotEmpty()){
                        upcomingCv.visibility = View.VISIBLE
                        upcomingRideRv.adapter = MyRidesAdapter(this,upcomingModel, false)
                    }else {
                        upcomingCv.visibility = View.GONE
                    }
                }
            }

        }else{
            // An empty response list shows the empty-state text and hides the card container,
            // whatever bookingType is.
            hideCvs()
        }
        }
    }

    // Hides the four lists but not their cards, so headers stay visible and collapsed. Clearing
    // the flags keeps them in step with visibility, so the next header tap opens rather than
    // closes.
    private fun closeAllRvUI() {
        ongoingRideRv.visibility = View.GONE
        completedRideRv.visibility = View.GONE
        cancelledRideRv.visibility = View.GONE
        upcomingRideRv.visibility = View.GONE
        ongoingEntryCheck = false
        cancelledEntryCheck = false
        upcomingEntryCheck = false
        completedEntryCheck = false
    }

    // First resets all three tabs to a white line and dimmed text, then colours the pair passed
    // in. The reset must come first, or it would overwrite the highlight just applied.
    private fun initBookingTypeUI(highlightedLine: TextView, selectedText: TextView) {
        citySelectionLineTv.setBackgroundColor(ContextCompat.getColor(this,R.color.white))
        cityTv.setTextColor(ContextCompat.getColor(this,R.color.black_trans50))
        outcitySelectionLineTv.setBackgroundColor(ContextCompat.getColor(this,R.color.white))
        outcityTv.setTextColor(ContextCompat.getColor(this,R.color.black_trans50))
        rentalSelectionLineTv.setBackgroundColor(ContextCompat.getColor(this,R.color.white))
        rentalTv.setTextColor(ContextCompat.getColor(this,R.color.black_trans50))

        highlightedLine.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary))
        selectedText.setTextColor(ContextCompat.getColor(this,R.color.colorPrimary))
    }


    // Called with true before each request and with false at the start of both the success and
    // failure handlers, so one shared spinner covers exactly one fetch at a time.
    fun showProgressBar(isShow: Boolean) {
        myRidePb!!.visibility = if (isShow) View.VISIBLE else View.GONE
    }
}
