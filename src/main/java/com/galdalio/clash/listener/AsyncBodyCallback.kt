/*
 * Callback pair for a text answer; suc may suspend while it handles the body.
 */
package com.galdalio.clash.listener

/** Result of a request whose answer is plain text; both are called on the main thread. */
interface AsyncBodyCallback {
    fun err()

    suspend fun suc(body: String)
}
