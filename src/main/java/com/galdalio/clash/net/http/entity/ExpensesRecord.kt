package com.galdalio.clash.net.http.entity

/** One purchase. payType: 1 Alipay, 2 WeChat, 3 point card, 4 Alipay + card, 5 WeChat + card. */
data class ExpensesRecord(
    val payType: Int? = null,
    val pointCard: String? = null,
    val rechargeDays: Int? = null,
    val orderNumber: String? = null,
    val rechargeDate: String? = null,
    val rechargeValidity: String? = null,
    val actuallyPaid: String? = null
)
