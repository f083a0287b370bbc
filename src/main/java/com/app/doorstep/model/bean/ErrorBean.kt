/*
 * Holds a message and an error string as one immutable value.
 */
package com.app.doorstep.model.bean

data class ErrorBean(
    val message:String,
    val error:String

)
