/*
 * Sign-in answer. vpnExpireTime is nullable here, unlike its 0 default in CheckLoginRsp.Data.
 */
package com.galdalio.clash.net.http.entity

data class VipSignRsp(
    val code: String? = null,
    val message: String? = null,
    val data: Data? = null
) {
    /** signGiftmins: minutes added to the expiry by this sign-in. */
    data class Data(
        val signGiftmins: Int? = null,
        val vpnExpireTime: Long? = null
    )
}
