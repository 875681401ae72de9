/*
 * Shows a customer-service chat page in a WebView, with a bottom bar that moves above the soft
 * keyboard and support for file uploads from the page. onCreate binds the views, creates the view
 * model and configures the WebView, and then loads the page. The page URL is a host fetched
 * through the view model and cached in MMKV under "kefu_host", followed by an app_account
 * parameter holding the URL-encoded remembered user name. A file request from the page is held in
 * filePathCallback until onActivityResult answers it under request code 1001. Cache and history
 * are cleared when the user goes back and again on destroy.
 */
package com.galdalio.clash.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.cncat.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.listener.AsyncBodyCallback
import com.galdalio.clash.vm.WebViewAtyVM
import java.net.URLEncoder

class CustomerServiceWebView : BaseActivity() {


    lateinit var backButton: AppCompatImageView
    lateinit var webView: WebView

    lateinit var rootView: LinearLayout
    lateinit var webViewVM: WebViewAtyVM
    /**
     * Holds at most one pending file request from the page; an older one is answered with null
     * before it is replaced.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Stays empty until a host request succeeds; after that, later loads reuse it without another
     * request.
     */
    private var serviceUrl = ""

    private fun initViewModel() {
        webViewVM = ViewModelProvider(this)[WebViewAtyVM::class.java]
        observe(this, webViewVM)
    }

    private fun adjustForKeyboard() {
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)

        val screenHeight = rootView.rootView.height
        // Example: with a root height of 2000 and a visible bottom of 1200, the keyboard is 800,
        // which exceeds 300, so the bar moves up 800 px. With a visible bottom of 1900 the gap is
        // only 100, so the bar resets to 0.
        val keyboardHeight = screenHeight - rect.bottom

        // 如果键盘高度超过屏幕的一定比例，则说明键盘弹出了
        if (keyboardHeight > screenHeight * 0.15) {
            findViewById<View>(R.id.llBottom).translationY =
                -keyboardHeight.toFloat()
        } else {
            findViewById<View>(R.id.llBottom).translationY = 0f
        }
    }

    private fun clearWebAndFinish(view: View) {
        // Clears the cache, including disk files, and the back history before closing.
        webView.clearCache(true)
        webView.clearHistory()
        finish()
    }

    private fun bindViews() {
        backButton = findViewById(R.id.aiBack)
        webView = findViewById(R.id.csWebView)
        rootView = findViewById(R.id.root_view)
    }

    fun setupWebView() {
        backButton.setOnClickListener { clearWebAndFinish(it) }
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        val webSettings: WebSettings = webView.settings
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        // Fixing the text zoom at 100 keeps the page's text from scaling with the system font
        // size.
        webView.settings.textZoom = 100
        webView.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView, url: String) {
                // Each time the page fetches either of these two chat resources, it calls the
                // page's own updateStatus() function, so this can run more than once per load.
                if (url.contains("https://image.crisp.chat/avatar/website")
                    || url.contains("https://client.crisp.chat/static/javascripts/locales")
                ) {
                    webView.evaluateJavascript("updateStatus()", null)
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                // 保存文件路径回调
                this@CustomerServiceWebView.filePathCallback?.onReceiveValue(null)  // 取消之前的回调
                this@CustomerServiceWebView.filePathCallback = filePathCallback
                val intent = fileChooserParams.createIntent()
                try {
                    // The request code 1001 must match the check in onActivityResult. If no app
                    // can handle the intent, the callback is dropped and false is returned, so the
                    // WebView knows no chooser was shown.
                    startActivityForResult(intent, 1001)
                } catch (e: ActivityNotFoundException) {
                    this@CustomerServiceWebView.filePathCallback = null
                    Toast.makeText(this@CustomerServiceWebView, "无法打开文件选择器", Toast.LENGTH_SHORT).show()
                    return false
                }
                return true
            }

        }

        loadCustomerServiceUrl()
    }

    fun loadCustomerServiceUrl() {
        // URL-encoding keeps characters such as spaces or "&" in the name from breaking the query
        // parameter appended below.
        val accountName =
            URLEncoder.encode(MMKV.defaultMMKV().decodeString("remember_username", ""), "UTF-8")
        Log.d("getCustomerServiceUrl enName==>$accountName")
        if (TextUtils.isEmpty(serviceUrl)) {
            val preCacheHost =
                MMKV.defaultMMKV().decodeString("kefu_host", "")
            // On error, the cached host is loaded if there is one, but serviceUrl stays empty, so
            // the next call tries the request again. If nothing is cached, nothing loads.
            webViewVM.getYmKefuHost(object : AsyncBodyCallback {
                override fun err() {
                    if (!TextUtils.isEmpty(preCacheHost)) {
                        webView.loadUrl("$preCacheHost&app_account=$accountName")
                    }
                }

                override suspend fun suc(body: String) {
                    // The cache is written only when the host has changed. Example: body "h?x=1"
                    // with account "a%40b" gives "h?x=1&app_account=a%40b". Because the parameter
                    // starts with "&", it only joins correctly when the host already has a query
                    // part.
                    if (body != preCacheHost) {
                        MMKV.defaultMMKV().encode("kefu_host", body)
                    }
                    serviceUrl = "$body&app_account=$accountName"
                    webView.loadUrl(serviceUrl)
                }
            })
        } else {
            webView.loadUrl(serviceUrl)
        }
        // Registers a global layout listener on each call; it runs adjustForKeyboard on every
        // layout pass of the root view.
        observeKeyboardLayout()
    }

    fun observeKeyboardLayout() {
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            adjustForKeyboard()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) {
            // A canceled pick, or one with no data, passes null, which the page receives as no
            // selection. The callback is then cleared so the next chooser starts fresh.
            val results = if (resultCode == Activity.RESULT_OK && data != null) {
                // 将选择的文件解析为 Uri 数组
                WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            } else {
                null
            }
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null // 清除回调
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.customer_service_webview_layout)
        bindViews()
        initViewModel()
        setupWebView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing here as well covers exits other than the back button.
        webView.clearCache(true)
        webView.clearHistory()
    }
}
