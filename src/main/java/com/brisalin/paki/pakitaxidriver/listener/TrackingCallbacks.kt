/*
 * Declares one no-argument, no-result callback that implementing classes must provide.
 */
package com.brisalin.paki.pakitaxidriver.listener

interface TrackingCallbacks {
    fun trackDriverCallback()
}
