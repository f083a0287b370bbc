package com.brisalin.paki.pakitaxidriver.util

import android.content.Context
import android.view.View
import android.widget.Toast
import com.app.doorstep.model.bean.ErrorBean
import com.brisalin.paki.pakitaxidriver.R
import com.google.gson.Gson
import retrofit2.HttpException
import java.net.ConnectException
import java.net.SocketTimeoutException

object ErrorUtil {

    /**
     * Shows a toast: network failures in the words TrackDriver uses, an HTTP error by the message
     * in its body. The view is not used: callers in fragments pass views that may be missing.
     * Nothing is shown without a context.
     */
    fun handlerGeneralError(context: Context?, view: View?, throwable: Throwable) {
        context ?: return
        val message = when (throwable) {
            is ConnectException -> context.getString(R.string.network_error)
            is SocketTimeoutException -> context.getString(R.string.connection_lost)
            is HttpException -> Gson().fromJson(throwable.response()?.errorBody()?.string(), ErrorBean::class.java)?.message
                    ?: context.getString(R.string.server_error)
            else -> context.getString(R.string.server_error)
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
