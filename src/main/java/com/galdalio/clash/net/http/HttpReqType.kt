/*
 * Tags each request so a screen's status handler can tell which call a Loading, Success or Failure
 * belongs to.
 */
package com.galdalio.clash.net.http

/** The request a HttpStatus belongs to. */
enum class HttpReqType {
    SplashBg,
    LOGIN,
    REGISTER,
    App_VERION_CHECK,
    CHECK_LOGIN,
    VIPSIGN,
    EXPENSES_RECORD,
    SelectNode,
    AppStartupStatus,
    AppStopStatus,
    AppUpStatus,
    NOTICE,
    UPLOAD_HOSTS,
    RECHARGE_PLANS,
    PAY_ORDER
}
