/*
 * Animator listener that, on each frame, sets the marker's rotation to the animator's current
 * value. The value is converted through its string form, so 90.0f becomes "90.0" and then 90.0.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import android.animation.ValueAnimator

import com.google.android.gms.maps.model.Marker

class RotateMarkerAnimatorListener(private val marker: Marker):ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(anim: ValueAnimator) {
        marker.rotation = anim.animatedValue.toString().toFloat()
    }

}
