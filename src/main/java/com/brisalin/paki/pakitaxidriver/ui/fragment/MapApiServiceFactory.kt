/*
 * Singleton that implements the function type () -> ApiServices, so it can be passed as a factory;
 * each call returns MapRetrofitUtil.apiService().
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import com.brisalin.paki.pakitaxidriver.connection.ApiServices
import com.brisalin.paki.pakitaxidriver.network.MapRetrofitUtil

object MapApiServiceFactory : () -> ApiServices {
    override fun invoke(): ApiServices {
        return MapRetrofitUtil.apiService()
    }
}
