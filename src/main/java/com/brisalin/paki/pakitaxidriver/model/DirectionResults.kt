package com.brisalin.paki.pakitaxidriver.model

/**
 * Model class for directions results
 *
 * property routes list of legs as steps
 * property status request result status
 * property error_message error message if api hits for some error
 */
data class DirectionResults(val error_message :String,
                            val status: String,
                            val routes: List<Route>? = null
) {
    /**
     * Route reuses the step polyline type for its overview polyline.
     */
    class Route(
        val overview_polyline: Legs.Steps.OverviewPolyLine? = null,
        val legs:List<Legs>? = null
    ) {
        class Legs(
            val steps: List<Steps>? = null,
            var duration: Duration? = null
        ) {
            data class Duration(
                var text:String? = null,
                var value:Double? = null
            )
            data class Steps(
                val start_location: Location? = null,
                val end_location: Location? = null,
                val polyline: OverviewPolyLine? = null,
                val distance: Distance? = null
                ) {
                /**
                 * A missing lat or lng defaults to 0.0, so an absent coordinate reads as the point
                 * 0,0.
                 */
                data class Location(val lat:Double = 0.0,
                                          val lng:Double = 0.0)
                /**
                 * Defaults to 0, so zero distance may mean the value was absent.
                 */
                data class Distance(val value:Long = 0)
                data class OverviewPolyLine(var points:String? = null)
            }
        }
    }
}
