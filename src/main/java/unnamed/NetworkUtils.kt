package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Toast
import com.brisalin.paki.pakitaxidriver.R

object NetworkUtils {

    /**
     * True when the device has a connected network; otherwise tells the user and returns false.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected = cm.activeNetworkInfo?.isConnected == true
        if (!connected) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show()
        }
        return connected
    }
}
