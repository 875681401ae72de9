/*
 * Outcome of getSubscriptionNodes: the parsed nodes, an error, or a failed HTTP response.
 */
package com.galdalio.clash.listener

import okhttp3.Response

interface AsyncCallBackListener {
    fun suc(obj: Any?)

    fun err(msg: String, e: Exception?)

    fun faild(response: Response)
}
