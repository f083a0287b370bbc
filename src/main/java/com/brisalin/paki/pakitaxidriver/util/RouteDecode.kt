package com.brisalin.paki.pakitaxidriver.util

import com.google.android.gms.maps.model.LatLng

object RouteDecode {

    /**
     * Decodes an encoded polyline, as the Directions service gives it: each coordinate is the
     * difference from the one before, in 1e-5 degrees, zigzag-signed and written as 5-bit chunks
     * (low first) plus 63, with 0x20 set on every chunk but the last.
     */
    fun decodePoly(encoded: String?): List<LatLng> {
        val poly = ArrayList<LatLng>()
        if (encoded == null) return poly
        var index = 0
        var lat = 0
        var lng = 0
        fun next(): Int {
            var result = 0
            var shift = 0
            var b: Int
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            return if (result and 1 != 0) (result shr 1).inv() else result shr 1
        }
        while (index < encoded.length) {
            lat += next()
            lng += next()
            poly.add(LatLng(lat / 1E5, lng / 1E5))
        }
        return poly
    }
}
