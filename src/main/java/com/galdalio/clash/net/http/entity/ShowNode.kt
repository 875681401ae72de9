/*
 * countryFlag is nullable, so an absent key stays null rather than false.
 */
package com.galdalio.clash.net.http.entity

/** Whether the profile screen shows the node choice and site entries. */
data class ShowNode(
    val code: Int = 0,
    val message: String? = null,
    val data: Data? = null
) {
    data class Data(val countryFlag: Boolean? = null)
}
