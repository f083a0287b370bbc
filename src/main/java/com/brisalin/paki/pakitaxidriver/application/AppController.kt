/*
 * Application subclass whose onCreate installs multidex support, then registers a default font
 * path with Calligraphy, which reads per-view overrides from the fontPath attribute.
 */
package com.brisalin.paki.pakitaxidriver.application

import android.app.Application
import android.support.multidex.MultiDex
import com.brisalin.paki.pakitaxidriver.R
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class AppController : Application() {

    companion object {

        private val TAG = AppController::class.simpleName

        /**
         * Evaluates to 1024 * 1024 * 2 = 2,097,152, widened to Long; it is mutable and shared by
         * the whole process.
         */
        var cacheFile = (1024 * 1024 * 2).toLong()
    }

    override fun onCreate() {
        super.onCreate()


        MultiDex.install(this)
        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.font_regular))
                .setFontAttrId(R.attr.fontPath)
                .build())
    }
}
