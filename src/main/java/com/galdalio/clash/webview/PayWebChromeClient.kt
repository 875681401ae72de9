package com.galdalio.clash.webview

import android.webkit.WebChromeClient

/** Chrome client of the payment page; the default behaviour is all it needs. */
class PayWebChromeClient : WebChromeClient()
