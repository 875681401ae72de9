/*
 * One page of purchase records; page defaults to 1 when the answer omits it.
 */
package com.galdalio.clash.net.http.entity

data class ExpensesRecordRsp(
    val code: String? = null,
    val message: String? = null,
    val data: Data? = null
) {
    data class Data(
        val page: Int = 1,
        val expensesRecords: List<ExpensesRecord>? = null
    )
}
