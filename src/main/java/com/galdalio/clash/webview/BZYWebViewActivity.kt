/*
 * Shows a payment page in a WebView and reports a paid result back to the caller through
 * setResult. onStart chooses the page from the "pay_type" extra: "10" and "2" load a remote URL
 * taken from the extras and remember the order number, while "1" loads a local HTML file. When the
 * activity resumes with pay_type "2" and isPayed set, it polls the view model for the order's
 * status, up to five times, behind a loading dialog. Once the order is paid it finishes with
 * WX_PAY_SUCCESS or ALI_PAY_SUCCESS. isPayed gates both the page load in onStart and the polling
 * in onResume.
 */
package com.galdalio.clash.webview

import android.annotation.TargetApi
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.orhanobut.logger.Logger
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import java.io.File

class BZYWebViewActivity : AppCompatActivity() {

    companion object {
        const val WX_PAY_SUCCESS: Int = 0x01
        const val ALI_PAY_SUCCESS: Int = 0x02

        /** Whether [resultCode] is a paid result of this page (handed on by MemberRechargeActivity). */
        fun isPaid(resultCode: Int) = resultCode == WX_PAY_SUCCESS || resultCode == ALI_PAY_SUCCESS

        /** The local Alipay pay page that pay_type "1" loads (written by MemberRechargeActivity). */
        fun alipayHtmlFile(): File {
            // On Android 10 and later the file lives under the app-specific documents directory;
            // earlier versions use a fixed folder at the external storage root. On the newer path,
            // MainApplication.getApp() must be non-null.
            val baseDir = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    val fileDir = MainApplication.getApp()!!.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                    File("$fileDir/html").path
                }
                else -> {
                    Environment.getExternalStorageDirectory().toString() + "/" + "com.jsq.jikelian" + File.separatorChar + "html"
                }
            }

            return File(baseDir, "alipay.html")
        }
    }

    lateinit var viewModel: BZYWebViewVM
    lateinit var webView: WebView



    var loadingDialog: RxDialogShapeLoading? = null
    var isPayed: Boolean = false
    /**
     * Counts the status queries still allowed. It is set to MAX_VALUE when a page loads and to 5
     * just before polling starts in onResume.
     */
    var wxPayCheckStatusCount = Int.MAX_VALUE
    /**
     * Assigned only in onStart for pay types "10" and "2"; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var payOutTradeNo: String

    private fun bindWebView() {
        webView = findViewById(R.id.webView)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_webview)
        viewModel = ViewModelProvider(this)[BZYWebViewVM::class.java]
        bindWebView()
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
        isPayed = false
    }

    override fun onResume() {
        super.onResume()
        val pay_type = intent.getStringExtra("pay_type")
        Logger.d("onResume：$isPayed 跳转APP支付：$pay_type")
        // Only pay type "2" is polled here; "10" loads the same way but is never checked on
        // resume.
        if (pay_type == "2" && isPayed) {
            wxPayCheckStatusCount = 5
            checkPayStatus(pay_type)
        }
    }

    /** Back from the pay app: asks up to wxPayCheckStatusCount times whether the order is paid. */
    private fun checkPayStatus(pay_type: String) {
        // The dialog is created once and reused by every retry, so repeated calls re-show the same
        // instance.
        val dialog = loadingDialog ?: RxDialogShapeLoading(this).also { loadingDialog = it }
        dialog.setMessage(resources.getString(R.string.QueryingPaymentResults))
        dialog.show()
        // Each answer decrements the count before it is tested. Starting from 5, the fifth unpaid
        // answer leaves 0, which closes the dialog with a not-received toast, so at most five
        // queries run.
        viewModel.checkPayStatus(payOutTradeNo) { paid ->
            wxPayCheckStatusCount--
            if (paid) {
                dialog.dismiss()
                RxToast.success(resources.getString(R.string.PaymentCompleted))
                // Only "1" maps to ALI_PAY_SUCCESS; since onResume polls only for "2", results
                // reached from there are WX_PAY_SUCCESS.
                setResult(if (pay_type == "1") ALI_PAY_SUCCESS else WX_PAY_SUCCESS)
                finish()
            } else if (wxPayCheckStatusCount > 0) {
                checkPayStatus(pay_type)
            } else {
                dialog.dismiss()
                RxToast.info(resources.getString(R.string.NoPaymentReceipt))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val pay_type = intent.getStringExtra("pay_type")
        Logger.d("onStart：$isPayed 跳转APP支付：$pay_type")
        // While isPayed is false, every start reconfigures the WebView and reloads the page. Once
        // it is true, returning from the pay app leaves the current page in place.
        if (!isPayed) {
            configureWebView(pay_type)
            when (pay_type) {
                "10", "2" -> {
                    wxPayCheckStatusCount = Int.MAX_VALUE
                    // Both the order number and the URL are read with !!, so a missing extra
                    // throws here or at loadUrl.
                    payOutTradeNo = intent.getStringExtra("wx_pay_outTradeNo")!!
                    val url = intent.getStringExtra("wx_pay_url")


                    val extraHeaders = hashMapOf("Referer" to "https://test.example/")
                    webView.loadUrl(url!!, extraHeaders)
                }
                "1" -> {
                    val htmlToLoadFile = alipayHtmlFile()
                    Logger.d("file://" + htmlToLoadFile.absoluteFile)
                    webView.loadUrl("file://" + htmlToLoadFile.absoluteFile)
                }
            }
        }
    }
    override fun onStop() {
        super.onStop()
        webView.stopLoading()
    }

    // Whether the URL asks to open an external app through platformapi/startApp
    @TargetApi(Build.VERSION_CODES.M)
    fun parseScheme(url: String): Boolean {
        // Also true on versions above M when the URL contains "platformapi" with that exact case
        // and "startapp" in any case. For example, "a/PlatformAPI/startapp" already matches the
        // first, case-insensitive test.
        return (
                url.contains("platformapi/startApp", ignoreCase = true)
                    || (
                Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                    && url.contains("platformapi", ignoreCase = false) && url.contains(
                "startapp",
                ignoreCase = true
            )
                )
                )
    }


    fun configureWebView(pay_type: String?) {
        Logger.d("跳转支付页面："+pay_type)
        // Remote debugging of page contents is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // File access is allowed only for pay type "1", whose page is a local file; mixed HTTP
        // content is always blocked.
        webSettings.allowFileAccess = pay_type == "1"
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.webViewClient = PayWebViewClient(pay_type, this)
        webView.webChromeClient = PayWebChromeClient()
    }
}
