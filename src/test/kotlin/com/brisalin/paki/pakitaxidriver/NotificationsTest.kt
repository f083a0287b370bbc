package com.brisalin.paki.pakitaxidriver

import android.support.v7.widget.RecyclerView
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val dao get() = PakiDatabase.getInstance(TestSupport.app)!!.postDao()

    /** The Room singleton outlives a test's application; each test gets its own database. */
    @Before
    fun freshDatabase() = PakiDatabase.destroyInstance()

    private fun store(vararg posts: PakiPost) = FlowHelpersC1.offMain { dao.insertAll(*posts) }
    private fun post(id: Long, message: String) = PakiPost(id, "01/Mar/2024, 10:0$id AM", message, "BK$id")

    private fun open(): RecyclerView =
        Robolectric.buildActivity(NotificationActivity::class.java).setup().get().findViewById(R.id.notificationRv)

    private fun shown(list: RecyclerView) = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }

    @Test
    fun storedRowsAreListedAndSwipeDeletesOne() {
        store(post(1, "Request from Asha"), post(2, "Request from Ravi"), post(3, "Request from Meera"))
        val list = open()
        waitUntil("rows") { list.childCount == 3 }
        assertEquals(listOf("Request from Meera", "Request from Ravi", "Request from Asha"), shown(list))
        FlowHelpersC1.swipeRight(list, 0)
        waitUntil("removed") { ShadowToast.getTextOfLatestToast() == "Notification successfully removed!!" }
        waitUntil("two rows") { list.childCount == 2 }
        assertEquals(listOf("Request from Ravi", "Request from Asha"), shown(list))
        assertEquals(listOf(1L, 2L), FlowHelpersC1.offMain { dao.getAll() }.map { it.id })
    }

    @Test
    fun sameIdReplacesTheStoredRow() {
        store(post(5, "Request from Asha"))
        store(post(5, "Booking cancelled by Asha"))
        val list = open()
        waitUntil("row") { list.childCount > 0 }
        assertEquals(listOf("Booking cancelled by Asha"), shown(list))
    }
}
