/*
 * Helpers for Android views, input checks and dates: underlining text, length and pattern checks
 * on strings, a short toast, age from a birth date, and turning epoch-second timestamps into
 * display strings. The helpers share no state, and each call builds its own Calendar and
 * SimpleDateFormat.
 */
package unnamed

import android.content.Context
import android.graphics.Paint
import android.text.InputFilter
import android.text.Spanned
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.brisalin.paki.pakitaxidriver.constant.AppConstant
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun TextView.underLine() {
    // The underline bit is ORed into the existing paint flags, so flags already set stay in place.
    paint.flags = this.paint.flags or Paint.UNDERLINE_TEXT_FLAG
    paint.isAntiAlias = true
}

/**
 * Only the length is checked, 6 to 15 characters inclusive; the characters themselves are not.
 */
fun String.isValidMobile(): Boolean = length >= 6 && length <= 15


fun String.isValidPassword(): Boolean = length >= 8

fun showShortToast(msg: String, context: Context) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

fun getAge(year: Int, month: Int, date: Int): String {
    val dob: Calendar = Calendar.getInstance()
    val today: Calendar = Calendar.getInstance()
    // Calendar months are zero-based, so callers must pass 0 for January.
    dob.set(year, month, date)
    var age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)
    // Age drops by one when today's month and day come before the birth month and day, e.g. birth
    // on 20 July, today 30 May, 24 years apart, gives 23.
    if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) ||
        today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
        age--
    }
    return age.toString()
}


@Throws(ParseException::class)
fun dobFormat(selectedDate: String):String{
    val sdf = SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH)
    // Reformats with the same pattern, so an input such as 2001-3-5 comes out zero-padded as
    // 2001-03-05.
    val outputSdf = SimpleDateFormat("yyyy-MM-dd")

    // parse throws ParseException when the start of the text does not fit the pattern.
    val date: Date = sdf.parse(selectedDate)!!
    return outputSdf.format(date)
}

fun getTimeFormatted(timestamp: Long?): String {
    return try {
        val calendar = Calendar.getInstance()
        // Timestamps are in seconds and are scaled to milliseconds. A null value fails at !! and
        // the catch returns an empty string, as in the three helpers below. For example, 0 formats
        // as Thursday,Jan 01,1970 when the default zone is UTC.
        calendar.timeInMillis = timestamp!! * 1000
        val sdf = SimpleDateFormat("EEEE,MMM dd,yyyy")
        sdf.format(calendar.time)
    } catch (e: Exception) {
        ""
    }

}

fun getTime(timestamp: Long?): String {
    return try {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp!! * 1000
        val sdf = SimpleDateFormat("MMM dd,yyyy")
        sdf.format(calendar.time)
    } catch (e: Exception) {
        ""
    }

}


fun getTimeInFormat(timestamp: Long?): String {
    return try {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp!! * 1000
        val sdf = SimpleDateFormat("dd/MMM/yyyy")
        sdf.format(calendar.time)
    } catch (e: Exception) {
        ""
    }

}

fun getBookingDate(timestamp: Long?): String {
    return try {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp!! * 1000
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        sdf.format(calendar.time)
    } catch (e: Exception) {
        ""
    }

}

fun EditText.disableSpace(){

    // Rejects any inserted text that contains a character other than a letter or digit
    val spaceFilter = object : InputFilter {
        override fun filter(src: CharSequence, start: Int, end: Int, dst: Spanned, dstart: Int, dend: Int): CharSequence? {
            for (i in start until end) {
                if (!Character.isLetterOrDigit(src[i])) {
                    // An empty result drops the whole inserted chunk, so a pasted string with one
                    // space is discarded entirely. Null keeps the input as typed.
                    return ""
                }
            }
            return null
        }
    }
    // This replaces any filters already on the field, such as a length limit set in XML.
    this.filters = arrayOf<InputFilter>(spaceFilter)
}

fun String.isValidEmail(): Boolean {
    return (length >= 3 && length <= 265) && matches(AppConstant.EMAIL_PATTERN.toRegex())
}

fun <T : Any> T.TagName(): String? {
    // Returns null for anonymous objects, which have no simple name.
    return this::class.simpleName
}
