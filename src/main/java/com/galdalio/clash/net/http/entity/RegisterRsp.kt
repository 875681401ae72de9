/*
 * Register answer that echoes the phone number and gives the new user id.
 */
package com.galdalio.clash.net.http.entity

data class RegisterRsp(
    val code: String? = null,
    val message: String? = null,
    val data: Data? = null
) {
    data class Data(
        val phoneNumber: String? = null,
        val userId: String? = null
    )
}
