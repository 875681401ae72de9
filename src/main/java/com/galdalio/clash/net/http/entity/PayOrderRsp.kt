/*
 * Gson-read order answer. Every field is nullable, so an error answer may carry only code and
 * message.
 */
package com.galdalio.clash.net.http.entity

/** A new order: its pay page's URL, and for Alipay the pay page itself (HTML). */
data class PayOrderRsp(
    val code: String? = null,
    val message: String? = null,
    val data: Data? = null
) {
    data class Data(
        val outTradeNo: String? = null,
        val payUrl: String? = null,
        val payPage: String? = null
    )
}
