/*
 * data is the plan list itself; price stays a String as sent, and id and days default to 0.
 */
package com.galdalio.clash.net.http.entity

/** The plans the backend sells: each adds [RechargePlan.days] days for [RechargePlan.price] yuan. */
data class RechargePlanRsp(
    val code: String? = null,
    val message: String? = null,
    val data: List<RechargePlan>? = null
) {
    data class RechargePlan(
        val id: Int = 0,
        val days: Int = 0,
        val price: String? = null
    )
}
