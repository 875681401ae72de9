/*
 * Success.rsp holds the block's return value untyped, and Failure.msg holds the exception message,
 * which can be null.
 */
package com.galdalio.clash.net.http

/** State of one request of a PublicViewMode: Loading, then Success or Failure. */
sealed class HttpStatus {
    class Loading(val reqType: HttpReqType) : HttpStatus()

    class Success(val reqType: HttpReqType, val rsp: Any?) : HttpStatus()

    class Failure(val reqType: HttpReqType, val msg: String?) : HttpStatus()
}
