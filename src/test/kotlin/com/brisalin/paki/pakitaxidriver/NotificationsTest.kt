/*
 * Robolectric tests for NotificationActivity's list of PakiPost rows kept in the Room database.
 * Rows are stored off the main thread through the DAO, the screen is built, and the children of
 * its RecyclerView are read as TextViews. A right swipe, sent as real touch events, must remove
 * the row from both the list and the database and show a toast. Storing a post with an existing id
 * must replace that row. Each test first drops the database singleton, so no rows carry over.
 */
package com.brisalin.paki.pakitaxidriver

import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.widget.TextView
import com.brisalin.paki.pakitaxi.database.PakiDatabase
import com.brisalin.paki.pakitaxi.database.PakiPost
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.activity.NotificationActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * Reads through the singleton on each use, so after destroyInstance the next use gets a fresh
     * database.
     */
    private val dao get() = PakiDatabase.getInstance(TestSupport.app)!!.postDao()

    /** The Room singleton outlives a test's application; each test gets its own database. */
    @Before
    fun freshDatabase() = PakiDatabase.destroyInstance()

    /** Runs [work] on another thread (Room refuses the main thread) and returns its result. */
    private fun <T> offMain(work: () -> T): T = Executors.newSingleThreadExecutor().run {
        // get blocks until the work ends and rethrows its failure; shutdown in finally lets the
        // thread go either way.
        try { submit(work).get() } finally { shutdown() }
    }

    /** Drags the row at [position] of [list] to the right by most of the list's width, as a finger would. */
    private fun swipeRight(list: RecyclerView, position: Int) {
        val row = list.getChildAt(position)
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, dt: Long) =
            MotionEvent.obtain(t, t + dt, action, x, y, 0).also { list.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, 5f, 0)
        // Ten moves 16 ms apart, each 8% of the width further, then the up event at 176 ms at 5
        // plus 80% of the width; a second of idling lets the swipe animation and removal finish.
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, 5f + i * list.width * 0.08f, i * 16L)
        send(MotionEvent.ACTION_UP, 5f + list.width * 0.8f, 176)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun store(vararg posts: PakiPost) = offMain { dao.insertAll(*posts) }
    /**
     * The id is also the last digit of the minute, so ids 1 to 3 read 10:01 to 10:03 AM; the
     * booking id is BK plus the id.
     */
    private fun post(id: Long, message: String) = PakiPost(id, "01/Mar/2024, 10:0$id AM", message, "BK$id")

    private fun open(): RecyclerView =
        Robolectric.buildActivity(NotificationActivity::class.java).setup().get().findViewById(R.id.notificationRv)

    private fun shown(list: RecyclerView) = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }

    @Test
    fun storedRowsAreListedAndSwipeDeletesOne() {
        store(post(1, "Request from Asha"), post(2, "Request from Ravi"), post(3, "Request from Meera"))
        val list = open()
        waitUntil("rows") { list.childCount == 3 }
        // Listed highest id first, so row 0 is Meera's post, the one the swipe removes.
        assertEquals(listOf("Request from Meera", "Request from Ravi", "Request from Asha"), shown(list))
        swipeRight(list, 0)
        waitUntil("removed") { ShadowToast.getTextOfLatestToast() == "Notification successfully removed!!" }
        waitUntil("two rows") { list.childCount == 2 }
        assertEquals(listOf("Request from Ravi", "Request from Asha"), shown(list))
        // Ids 1 and 2 remain, so the swipe deleted the stored row as well.
        assertEquals(listOf(1L, 2L), offMain { dao.getAll() }.map { it.id })
    }

    @Test
    fun sameIdReplacesTheStoredRow() {
        store(post(5, "Request from Asha"))
        // Same id 5: the second insert replaces the first, leaving one row with the newer message.
        store(post(5, "Booking cancelled by Asha"))
        val list = open()
        waitUntil("row") { list.childCount > 0 }
        assertEquals(listOf("Booking cancelled by Asha"), shown(list))
    }
}
