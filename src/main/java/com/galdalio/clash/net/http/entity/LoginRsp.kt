/*
 * Login answer with the session tokens and the user id; code is a String here, unlike
 * CheckLoginRsp's Int.
 */
package com.galdalio.clash.net.http.entity

data class LoginRsp(
    val code: String? = null,
    val message: String? = null,
    val data: Data? = null
) {
    data class Data(
        val vpnToken: String? = null,
        val phToken: String? = null,
        val userId: String? = null
    )
}
