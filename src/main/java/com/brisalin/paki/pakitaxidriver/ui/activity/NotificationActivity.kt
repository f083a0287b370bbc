/*
 * Shows stored notifications from PakiDatabase in a RecyclerView where posts can be swiped away
 * and deleted. init loads all posts on an IO thread and reverses them. It then builds the list
 * through initRv or shows the empty-state text. A delete from the adapter removes the post from
 * the database in the background; on success a toast appears and initRv rebuilds the adapter and
 * swipe helper from lists. visibileRvUi and invisibileRvUi switch between the list and the empty
 * text so that one is shown and the other hidden.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brisalin.paki.pakitaxi.database.PakiDatabase
import com.brisalin.paki.pakitaxi.database.PakiPost
import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.adapter.NotificationAdapter
import com.brisalin.paki.pakitaxidriver.util.LogUtils
import com.brisalin.paki.pakitaxidriver.util.SwipeToDeleteCallback
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import unnamed.showShortToast

class NotificationActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set in init before any database call; the !! there throws if getInstance returns null.
     */
    lateinit var db: PakiDatabase
    /**
     * Replaced by the loaded result in init, so initRv and the adapter work on that same list.
     */
    lateinit var lists:ArrayList<PakiPost>
    /**
     * Kept so initRv can detach the previous helper before attaching a new one.
     */
    private var touchHelper: ItemTouchHelper? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        init(savedInstanceState)
        initControl()
    }



    private fun visibileRvUi(){
        findViewById<RecyclerView>(R.id.notificationRv).visibility=View.VISIBLE
        findViewById<TextView>(R.id.noNotificationTv).visibility=View.GONE
    }

    private fun invisibileRvUi(){
        findViewById<RecyclerView>(R.id.notificationRv).visibility=View.GONE
        findViewById<TextView>(R.id.noNotificationTv).visibility=View.VISIBLE
    }
    override fun init(savedInstanceState: Bundle?) {
        lists= ArrayList()
        db= PakiDatabase.getInstance(this)!!
        // getAll runs off the main thread; view changes happen only in the main-thread callback.
        Single.fromCallable {
            db.postDao().getAll()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { item ->
                            lists= item as ArrayList<PakiPost>
                            // Reverses in place, so the last post returned by getAll is shown
                            // first: [a, b, c] displays as c, b, a.
                            lists.reverse()
                            // Zero posts show the empty text. A load error is only logged, leaving
                            // the views as the layout set them.
                            if (lists.size>0){
                                visibileRvUi()
                                initRv()
                            }else{
                                invisibileRvUi()
                            }
                        },
                        { error ->
                            LogUtils.log(error.message)
                        }
                )
    }
    /**
     * Each call builds a new adapter and attaches a new ItemTouchHelper in place of the previous
     * one. This method also runs after every successful delete.
     */
    private fun initRv() {
        if (findViewById<RecyclerView>(R.id.notificationRv)!=null){
            if (lists.size>0){
                visibileRvUi()
                val adapter=NotificationAdapter(this,lists,object :NotificationAdapter.NotificationAdapterCallback{
                    override fun onDeleteAction(item: PakiPost) {
                        removeFromDb(item)
                        // removeFromDb is asynchronous, so this refresh runs before the delete
                        // finishes; initRv rebuilds again once it does.
                        findViewById<RecyclerView>(R.id.notificationRv).adapter!!.notifyDataSetChanged()
                    }
                })

                 findViewById<RecyclerView>(R.id.notificationRv).adapter=adapter
                var swipeHandler=object:SwipeToDeleteCallback(){
                    override fun onSwiped(vh:RecyclerView.ViewHolder, pos: Int) {
                        // The second parameter of onSwiped is the swipe direction, not a position,
                        // so the row is located through the view holder.
                        adapter.removeAt(vh.adapterPosition)
                    }
                }

                // Detaching the old helper first keeps two swipe handlers from acting on the same
                // RecyclerView after a rebuild.
                touchHelper?.attachToRecyclerView(null)
                touchHelper = ItemTouchHelper(swipeHandler)
                touchHelper!!.attachToRecyclerView(findViewById<RecyclerView>(R.id.notificationRv))
            }else{
                invisibileRvUi()
            }
        }
    }

    private fun removeFromDb(item:PakiPost) {

        Single.fromCallable {
            db.postDao().delete(item)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { _ ->
                            showShortToast("Notification successfully removed!!", this)
                            // Rebuilds the adapter from lists, which is not changed here; the
                            // error callback does nothing.
                            initRv()
                        },
                        { error ->
                        }
                )
    }


    override fun initControl() {
        findViewById<ImageView>(R.id.back_from_notification).setOnClickListener(this)

    }

    /**
     * Only the back icon is handled, and it acts like the system back key.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.back_from_notification->{
                onBackPressed()
            }
        }
    }
}
