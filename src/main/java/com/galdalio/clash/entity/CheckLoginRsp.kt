package com.galdalio.clash.entity

/** Account state from check-login (decoded from the encrypted answer). code 0 = logged in. */
data class CheckLoginRsp(
    val code: Int? = null,
    val message: String? = null,
    val data: Data? = null
) {
    /** vpnExpireTime: epoch millis; userCommand: the account's subscription address. */
    data class Data(
        val phoneNumber: String? = null,
        val userId: String? = null,
        val vpnExpireTime: Long = 0L,
        val expired: Boolean? = null,
        val isPerfect: Boolean? = null,
        val userCommand: String? = null
    )
}
