/*
 * Read by Gson; every field has a default, so a missing key keeps it.
 */
package com.galdalio.clash.net.http.entity

/** Answer of the connection-start report; data.id names the connection for the later reports. */
data class AppStartupStatus(
    val code: Int? = null,
    val message: String? = null,
    val data: Data? = null
) {
    data class Data(val id: Int? = null)
}
