package com.brisalin.paki.pakitaxidriver.util

import com.brisalin.paki.pakitaxidriver.connection.ApiServices
import com.brisalin.paki.pakitaxidriver.constant.NetworkConstants
import com.brisalin.paki.pakitaxidriver.network.MapRetrofitUtil

/**
 * The app's own backend client. Each call builds a new client, as MapRetrofitUtil does.
 */
object RetrofitUtil {

    fun apiService(): ApiServices = MapRetrofitUtil.apiService(baseUrl = NetworkConstants.BASE_URL)
}
