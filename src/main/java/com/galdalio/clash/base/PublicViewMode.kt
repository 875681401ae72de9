/*
 * Connects request coroutines to screens. doAsync runs a block off the main thread and publishes
 * Loading, then Success or Failure, to the callbacks that observeStatus registered. Each
 * registration keeps its own queue, so statuses wait while its owner is below STARTED and are
 * handed on at the next lifecycle event. A registration removes itself on ON_DESTROY.
 */
package com.galdalio.clash.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.util.AESUtil
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A screen's answers to the statuses of a PublicViewMode's requests (BaseActivity, BaseFragment). */
interface HttpStatusHandler {
    fun httpLoading(httpStatus: HttpStatus.Loading) {}

    fun httpSuccess(httpStatus: HttpStatus.Success) {}

    fun httpFailure(httpStatus: HttpStatus.Failure) {}
}

/**
 * View model base: each request runs on Dispatchers.IO and its Loading, then Success or Failure,
 * is published on the main thread to every screen that observes it (BaseActivity/BaseFragment.observe).
 */
open class PublicViewMode : ViewModel() {
    private val observers = mutableListOf<(HttpStatus) -> Unit>()

    /**
     * Hands every status to [handler] once and in order. A status that lands before [owner] is
     * started, or while it is stopped, waits for its start; none is handed on once it is destroyed.
     */
    fun observeStatus(owner: LifecycleOwner, handler: HttpStatusHandler) {
        // Per-registration state shared by handOn and the two callbacks below; all of them run on
        // the main thread.
        val pending = ArrayDeque<HttpStatus>()
        var handing = false
        fun handOn() {
            // A status published from the handler itself is queued behind the one being handed on.
            if (handing) return
            handing = true
            // Stops while the owner is stopped; the rest of the queue waits for the next lifecycle
            // event, such as ON_START.
            while (pending.isNotEmpty() && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                when (val status = pending.removeFirst()) {
                    is HttpStatus.Loading -> handler.httpLoading(status)
                    is HttpStatus.Success -> handler.httpSuccess(status)
                    is HttpStatus.Failure -> handler.httpFailure(status)
                }
            }
            handing = false
        }
        val observer: (HttpStatus) -> Unit = { pending.addLast(it); handOn() }
        observers += observer
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) observers -= observer else handOn()
        })
    }

    private fun publish(status: HttpStatus) {
        // Iterates a copy, so an observer removed while statuses are being handed on does not
        // disturb the loop.
        observers.toList().forEach { it(status) }
    }

    fun doAsync(reqType: HttpReqType, block: suspend () -> Any?) {
        // With Main.immediate, a call from the main thread publishes Loading before doAsync
        // returns.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            publish(HttpStatus.Loading(reqType))
            val result = try {
                HttpStatus.Success(reqType, withContext(Dispatchers.IO) { block() })
            } catch (e: Exception) {
                // Any exception from block, including a network or parse error, becomes a Failure
                // carrying its message, which may be null.
                HttpStatus.Failure(reqType, e.message)
            }
            publish(result)
        }
    }

    /** block returns the encrypted answer (hex); it is decrypted with KEY2/IV2 and parsed into clazz. */
    fun <T> doAsyncEncodeStr(reqType: HttpReqType, clazz: Class<T>, block: suspend () -> String) {
        doAsync(reqType) {
            // Uses a new Gson per call; a decrypt or parse error ends as a Failure through
            // doAsync.
            Gson().fromJson(AESUtil.decrypt(block()), clazz)
        }
    }
}
