package com.galdalio.clash.webview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Payment page client. Web pages load in the view; a link that opens a pay app (weixin://,
 * alipays://, ... or an http(s) link the activity's parseScheme recognises) goes to that app, and
 * the activity is marked as having left for payment (isPayed).
 */
class PayWebViewClient(private val payType: String?, private val activity: BZYWebViewActivity) :
    WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        val isWeb = url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
        if (isWeb && !activity.parseScheme(url)) {
            return false
        }
        openPayApp(url)
        return true
    }

    private fun openPayApp(url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            activity.isPayed = true
        } catch (e: ActivityNotFoundException) {
            android.util.Log.d("PayWebViewClient", "no app for pay_type $payType: $url")
        }
    }
}
