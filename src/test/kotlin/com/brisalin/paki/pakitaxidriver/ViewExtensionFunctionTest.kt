/*
 * Checks under Robolectric the helper extensions imported from unnamed: accepted mobile lengths,
 * email shape, date text from a seconds timestamp, and two view helpers. The date checks switch
 * the JVM default time zone and locale to UTC and US, then restore them in finally so other tests
 * keep the host's defaults.
 */
package com.brisalin.paki.pakitaxidriver

import android.graphics.Paint
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.disableSpace
import unnamed.getBookingDate
import unnamed.getTimeFormatted
import unnamed.isValidEmail
import unnamed.isValidMobile
import unnamed.underLine
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ViewExtensionFunctionTest {
    @Test
    fun helperRules() {
        // Together with the next line this pins the accepted mobile length to 6 through 15
        // characters.
        assertFalse("12345".isValidMobile()); assertTrue("123456".isValidMobile())
        assertTrue("1".repeat(15).isValidMobile()); assertFalse("1".repeat(16).isValidMobile())
        assertTrue("driver.one@taxi.example".isValidEmail()); assertTrue("driver@mail.taxi.co.uk".isValidEmail())
        assertFalse("driver@taxi".isValidEmail()); assertFalse("driver one@taxi.example".isValidEmail())

        val zone = TimeZone.getDefault(); val locale = Locale.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); Locale.setDefault(Locale.US)
        try {
            val t = 1583417100L // 2020-03-05 14:05 UTC, in seconds
            assertEquals("Thursday,Mar 05,2020", getTimeFormatted(t))
            assertEquals("2020-03-05", getBookingDate(t))
            assertEquals("", getTimeFormatted(null))
        } finally { TimeZone.setDefault(zone); Locale.setDefault(locale) }

        val field = EditText(TestSupport.app).apply { disableSpace() }
        // The expected ab12 shows that the whole appended " c" chunk is refused, not just its
        // space.
        field.setText("ab1"); field.append(" c"); field.append("2")
        assertEquals("ab12", field.text.toString())
        val label = TextView(TestSupport.app).apply { underLine() }
        assertTrue(label.paint.flags and Paint.UNDERLINE_TEXT_FLAG != 0)
    }
}
