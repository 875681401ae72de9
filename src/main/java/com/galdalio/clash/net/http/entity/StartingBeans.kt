/*
 * data is a var, so it can be replaced after parsing.
 */
package com.galdalio.clash.net.http.entity

/** Splash background: img is shown when exist is true. */
data class StartingBeans(
    val code: Int? = null,
    var data: Data? = null
) {
    data class Data(
        val exist: Boolean = false,
        val img: String? = null
    )
}
