/*
 * Holds the isUpgrade and isForce flags plus versionNo, versionPath and illustrate of the offered
 * version; code is an Int here.
 */
package com.galdalio.clash.net.http.entity

data class AppVersionCheckRsp(
    val code: Int = 0,
    val message: String? = null,
    val data: Data? = null
) {
    data class Data(
        val isForce: Boolean = false,
        val isUpgrade: Boolean = false,
        val versionNo: String? = null,
        val versionPath: String? = null,
        val illustrate: String? = null
    )
}
