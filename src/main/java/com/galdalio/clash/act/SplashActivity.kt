/*
 * Runs app startup. On first launch it shows a SplashDialog and continues only after the user
 * confirms. It then requests the splash background, derives keys from the app's signing info
 * through ClashManager, makes sure a router host list exists, and routes the device. A device
 * already marked "is_register" in MMKV goes straight to checkLogin. Otherwise it registers with an
 * AES-encrypted JSON payload, optionally after a captcha WebView whose JavaScript bridge fills
 * captchaVerifyParam. Results come back through httpSuccess and httpFailure by HttpReqType,
 * forming the chain register → login → checkLogin → appCheck, which ends in YMMainActivity,
 * LoginActivity or an update dialog. MMKV keys such as remember_username, token and is_register
 * carry state between these steps, and the companion's registerKey and registerIV2 must be set by
 * initApp before any encrypted registration is sent.
 */
package com.galdalio.clash.act

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.baidu.mobads.action.BaiduAction
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.service.ClashManager
import com.cncat.vpn.service.remote.IClashManager
import com.cncat.vpn.service.remote.wrap
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.net.http.entity.StartingBeans
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogAgreementPrivacyChoose
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.RxDialogSureCancel
import com.galdalio.clash.view.dialog.SplashDialog
import com.galdalio.clash.vm.SplashAtyVM
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * httpSuccess and httpFailure override BaseActivity callbacks and switch on reqType. serStore,
 * launch and observe used here are also inherited.
 */
class SplashActivity : BaseActivity() {
    /**
     * Holds permissions currently found not granted. collectMissingPermissions adds and removes
     * entries in place, and onRequestPermissionsResult reads it to decide which names appear in
     * the manual-settings prompt.
     */
    private val missingPermissions: HashSet<String> = HashSet()

    /**
     * The permission set re-checked after the settings screen or a permission dialog returns. An
     * empty set counts as everything granted, because collectMissingPermissions then finds
     * missingPermissions unchanged.
     */
    private val requiredPermissions = HashSet<String>()


    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult. Results with any
     * other code leave deniedPermissions empty.
     */
    private val permissionRequestCode = 1

    /**
     * Used when opening the app-details settings screen. onActivityResult re-checks permissions
     * when this code comes back.
     */
    private val settingsRequestCode = 2

    /**
     * When this code returns, onActivityResult reads the captcha result from the intent extras and
     * registers again.
     */
    private val captchaRequestCode = 3333

    var dialogAgreementPrivacyChoose: DialogAgreementPrivacyChoose? = null

    /**
     * Created lazily on a failed REGISTER and reused afterwards. Only its cancel callback sets it
     * back to null, and REGISTER or CHECK_LOGIN success dismisses it.
     */
    var dialogDoMainChoose: DialogDoMainChoose? = null

    private var startupText = ""

    var errorTotal = 0

    /**
     * Captcha result from the JavaScript bridge or from the captchaRequestCode result. When
     * non-empty it is added to every later register payload, including retries, because nothing
     * clears it.
     */
    private var captchaVerifyParam = ""

    /**
     * Filled from R.string.splashErrorTips in onCreate before any request starts, so every retry
     * dialog has a message.
     */
    private var errorTips = ""

    private lateinit var splashViewModel: SplashAtyVM

    /**
     * Loading overlay. routeNextScreen shows it while checkLogin runs, and setWebView hides it to
     * reveal the captcha.
     */
    private lateinit var loadingLayout: View

    /**
     * Root layout whose background is replaced by the bitmap from the SplashBg response.
     */
    private lateinit var mainLayout: RelativeLayout

    private lateinit var actionLayout: View

    /**
     * Hosts the local captcha page. All uses are null-safe calls, so a layout without this view
     * skips the captcha setup silently.
     */
    private var webView: WebView? = null

    /**
     * Shown when the captcha page reports a result, and hidden again when registration fails or
     * returns code 403.
     */
    private lateinit var webProgressBar: ProgressBar

    /**
     * skipButton and registerButton start hidden in routeNextScreen's checkLogin path, and
     * setWebView reveals them 3000 ms after the captcha appears.
     */
    private var skipButton: Button? = null

    private var registerButton: Button? = null

    /**
     * Replaces the loading view with the captcha WebView and configures it so the page can report
     * back through CaptchaJsInterface. The delayed reveal runs on lifecycleScope, so it is
     * cancelled if the activity is destroyed within the 3000 ms.
     */
    private fun setWebView() {
        loadingLayout.visibility = View.INVISIBLE
        webView?.visibility = View.VISIBLE

        lifecycleScope.launch(Dispatchers.Main) {
            delay(3000)
            Log.d("setWebView delay")
            skipButton?.visibility = View.VISIBLE
            registerButton?.visibility = View.VISIBLE
        }
        val webSetting = webView?.settings
        // Remote debugging is turned on only when the manifest marks the app debuggable, meaning
        // the FLAG_DEBUGGABLE bit is non-zero in applicationInfo.flags.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        webSetting?.useWideViewPort = true //设定支持viewport

        webSetting?.loadWithOverviewMode = true //自适应屏幕
        // LOAD_NO_CACHE makes the page and everything it fetches load from source on each visit
        // instead of from the WebView cache.
        webSetting?.cacheMode = WebSettings.LOAD_NO_CACHE

        // JavaScript must be on both for the captcha page itself and for its calls into the bridge
        // object registered below.
        webSetting?.javaScriptEnabled = true

        webSetting?.domStorageEnabled = true

        //覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
        webView?.webViewClient = object : WebViewClient() {}

        // The page reaches this object through the global name "CaptchaJsInterface". It is
        // registered before loadUrl so that the bridge exists when the asset page loads.
        webView?.addJavascriptInterface(
            CaptchaJsInterface(), "CaptchaJsInterface"
        )

        //加载本地html
        webView?.loadUrl("file:///android_asset/captcha.html")


    }

    /**
     * An empty url only shows a toast and returns, leaving the user on the splash screen with no
     * navigation. An empty illustrate falls back to R.string.NewVersion. The isCancelled and
     * isDownloaded flags are captured by the listener, so they track one dialog's state across its
     * callbacks.
     */
    private fun showVersionDialog(url: String, illustrate: String, isForce: Boolean) {
        if (TextUtils.isEmpty(url)) {
            val downloadEmpty = resources.getString(R.string.downloadEmpty)
            RxToast.error(downloadEmpty)
            return
        }
        var tipsString = illustrate
        if (TextUtils.isEmpty(tipsString)) {
            tipsString = resources.getString(R.string.NewVersion)
        }
        // Once the dialog is cancelled, a download that completes later is ignored. A cancel after
        // a finished download does not navigate, because the installer has already been launched.
        var isCancelled = false
        var isDownloaded = false
        var apkPath = ""
        val dialogSure = DialogAppVersion(
            this@SplashActivity,
            tipsString,
            url,
            isForce,
            object : DialogAppVersion.DialogOnClickListener {
                // Records the finished file and hands it to installApk. The splash activity stays
                // open behind the installer, unless the dialog was already cancelled, in which
                // case nothing happens.
                override fun clickDownload(file: String, isForce: Boolean) {
                    Logger.d("file:$file url:$url")
                    if (isCancelled) {
                        return
                    }
                    isDownloaded = true
                    apkPath = file
                    installApk(apkPath)
                }

                // Cancelling before any download finishes moves on to YMMainActivity and closes
                // the splash screen.
                override fun clickCancel() {
                    isCancelled = true
                    if (!isDownloaded) {
                        startActivity(Intent(this@SplashActivity, YMMainActivity::class.java))
                        finish()
                    }
                }
            }
        )
        dialogSure.show()
    }

    /**
     * 验证码页面回调的JS接口
     */
    inner class CaptchaJsInterface {
        /**
         * The page calls this after the captcha succeeds. WebView invokes JavascriptInterface
         * methods on a background thread, so the progress bar change goes through the activity's
         * launch. The registration itself runs directly on this thread, which is one reason
         * doRegisterByEncryption is synchronized. The method always returns true to the page.
         */
        @JavascriptInterface
        fun getVerifyResult(verifyResult: String): Boolean {
            Log.d("verifyResult==>${verifyResult}")
            captchaVerifyParam = verifyResult
            this@SplashActivity.launch {
                webProgressBar.visibility = View.VISIBLE
            }
            doRegisterByEncryption()
            return true
        }

    }

    /**
     * 收集没有授权的权限
     */
    private fun collectMissingPermissions(permissions: HashSet<String>): Boolean {
        // Updates missingPermissions in place for each permission in the argument: denied ones are
        // added and granted ones removed, while entries not in the argument keep their earlier
        // state. The result is true only when the whole missingPermissions set is empty. For
        // example, with missing = {A} from an earlier call, a call with {B} granted leaves {A} and
        // returns false.
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) == PackageManager.PERMISSION_DENIED
            ) {
                missingPermissions.add(permission)
            } else {
                missingPermissions.remove(permission)
            }
        }
        // Equivalent to returning missingPermissions.isEmpty().
        return if (missingPermissions.isEmpty()) {
            true
        } else {
            false
        }
    }

    /**
     * Sets up identity, analytics OAID, language and crypto keys, then routes once a router host
     * is known. If the application instance is null, the whole key and routing block is skipped.
     * If the signing info array is empty, the method returns without navigating, leaving the
     * splash screen as it is. The !! throws if getSingInfo returns null.
     */
    private fun initApp(isCheckVersion: Boolean) {
        username = Utils.getUniqueID(this)

        MainApplication.initUtil()
        val oaid = MainApplication.getOAID()
        android.util.Log.i("SplashActOAID", "OAID::" + MainApplication.getOAID() + "::oaId.isEmpty()::" + oaid.isEmpty())
        if (oaid.isEmpty()) {
            // No OAID cached, so it is fetched asynchronously. BaiduAction receives the OAID and
            // privacy status 1 only on success, and on error the failure is just logged while
            // startup continues.
            DeviceID.getOAID(this@SplashActivity, object : IGetter {
                override fun onOAIDGetComplete(result: String) {
                    BaiduAction.setOaid(result)
                    BaiduAction.setPrivacyStatus(1)
                }

                override fun onOAIDGetError(error: Exception) {
                    Log.d("onOAIDGetError ${error.message}")
                }
            })
        } else {
            //百度统计中设置OAID号码
            BaiduAction.setOaid(oaid)
            //获取隐私信息使用权限
            BaiduAction.setPrivacyStatus(1)
        }


        applyLanguage()
        val app = MainApplication.getApp()
        // ClashManager is wrapped and cast to IClashManager, and every key below comes from its
        // getters.
        val clashManager = app?.let { ClashManager(it).wrap() as IClashManager }
        clashManager?.let {
            val sInfo = AESUtil.getSingInfo(this, "com.jsq.jikelian", "SHA256")!!
            if (sInfo.isEmpty()) {
                return
            }
            // All four values are derived from the first signing-info entry. ss1 and ss2 become
            // MainApplication's KEY2 and IV2, while registerKey and registerIV2 go into the
            // companion, where they gate doRegisterByEncryption.
            val ss1 = clashManager.getSS1(sInfo[0]!!)
            val ss2 = clashManager.getSS2(sInfo[0]!!)
            registerKey = clashManager.getRegisterKey(sInfo[0]!!)
            registerIV2 = clashManager.getRegisterKiv(sInfo[0]!!)
            MainApplication.setKEY2(ss1)
            MainApplication.setIV2(ss2)

            // A non-empty stored "router_host" set lets routing start immediately. A null or empty
            // set triggers a host fetch first.
            val routerHostString = MMKV.defaultMMKV().decodeStringSet("router_host")

            if (null != routerHostString && routerHostString.size > 0) {
                routeNextScreen(isCheckVersion)
            } else {
                // The result is handled inside MainScope().launch, which runs on the main
                // dispatcher, so the dialog and routing run on the UI thread whichever thread
                // delivers the callback.
                SplashHelper(splashViewModel).getHostWithFallback { isSuccess: Boolean ->
                    MainScope().launch {
                        if (isSuccess) {
                            routeNextScreen(isCheckVersion)
                        } else {
                            MaterialDialog(this@SplashActivity).message(text = errorTips)
                                .positiveButton(R.string.retry) {
                                    // Retry passes false, so an unregistered device then sees the
                                    // captcha WebView instead of registering straight away. Cancel
                                    // finishes the activity.
                                    initApp(isCheckVersion = false)
                                }
                                .negativeButton(R.string.cancel) {
                                    it.dismiss()
                                    finish()
                                }.show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the next step. A device with is_register set shows the loader, hides the captcha
     * buttons and calls checkLogin. Otherwise isNeedRegister true registers at once, and false
     * shows the captcha page. For example, the first startup calls initApp(true), so a new device
     * registers immediately, while the retry after a host failure calls initApp(false) and shows
     * the captcha.
     */
    private fun routeNextScreen(isNeedRegister: Boolean) {
        if ("5185".isNotEmpty()) {
            if (MMKV.defaultMMKV().decodeBool("is_register", false)) {
                loadingLayout.visibility = View.VISIBLE
                skipButton?.visibility = View.INVISIBLE
                registerButton?.visibility = View.INVISIBLE
                splashViewModel.checkLogin()
            } else if (isNeedRegister) {
                doRegisterByEncryption()
            } else {
                setWebView()
            }
        } else {
            var token = MMKV.defaultMMKV().decodeString("token")
            actionLayout.visibility = View.VISIBLE
            loadingLayout.visibility = View.INVISIBLE
            skipButton?.visibility = View.INVISIBLE
            registerButton?.visibility = View.INVISIBLE
            if (MMKV.defaultMMKV().decodeBool("is_register", false)) {
                if (! token.isNullOrEmpty()) {
                    actionLayout.visibility = View.GONE
                    loadingLayout.visibility = View.VISIBLE
                    splashViewModel.checkLogin()
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            } else {
                findViewById<View>(R.id.rl_action_login).setOnClickListener {
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
                findViewById<View>(R.id.rl_action_register).setOnClickListener {
                    startActivity(Intent(this, RegisterActivity::class.java))
                    finish()
                }
            }
        }
    }

    /**
     * FLAG_TRANSLUCENT_NAVIGATION is added before super.onCreate. The view model is created and
     * observed, and the views are bound before startSplash runs, because startSplash's routing
     * touches loadingLayout and the buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        super.onCreate(savedInstanceState)
        errorTips = resources.getString(R.string.splashErrorTips)

        // A ViewModelProvider scoped to this activity returns the same SplashAtyVM across
        // configuration changes.
        splashViewModel = ViewModelProvider(this)[SplashAtyVM::class.java]
        observe(this, splashViewModel)

        setContentView(R.layout.layout_splash_activity)

        mainLayout = findViewById(R.id.rlMain)
        loadingLayout = findViewById(R.id.rl_pb)
        actionLayout = findViewById(R.id.ll_action)
        webView = findViewById(R.id.webView)
        webProgressBar = findViewById(R.id.pb_web)
        skipButton = findViewById(R.id.but_skip)
        registerButton = findViewById(R.id.but_register)

        // "is_splash_first" is written only in doConfirm. Until the user confirms, every launch
        // shows the SplashDialog again and startup does not proceed.
        if (!MMKV.defaultMMKV().decodeBool("is_splash_first", false)){
            val splashDialog=SplashDialog(this)
            splashDialog.showDialog(this)
            splashDialog.setOnDialogClickListener(object :
                SplashDialog.ClickListenerInterface {
                // The url argument is not used. Confirming persists the flag, closes the dialog
                // through both handles, and only then starts the startup sequence.
                override fun doConfirm(url: String) {

                    MMKV.defaultMMKV().encode("is_splash_first",true)
                    splashDialog.dismissDialog()
                    splashDialog.dialog?.dismiss()
                    startSplash()
                }
            })
        }else{
            startSplash()
        }

    }

    /**
     * Sets username before anything reads it, then starts the background request in parallel with
     * initApp(true), the path that registers directly when needed.
     */
    private fun startSplash() {
        username = Utils.getUniqueID(this)
        serStore.setYM(true)
        onSplashSetup()
        initApp(isCheckVersion = true)
    }

    private fun onSplashSetup() {
        // The response arrives in httpSuccess as HttpReqType.SplashBg.
        splashViewModel.getSplashBg()
    }

    /**
     * Only the stored values "Chinese-CN", "Chinese-HK" and "English" change the locale. An empty
     * value or any other string leaves the configuration untouched. updateLanguage writes the same
     * value back to MMKV.
     */
    private fun applyLanguage() {
        val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "") ?: ""
        if (languageInfo.isEmpty()) {
            return
        }
        when (languageInfo) {
            "Chinese-CN" -> {
                resources.configuration.locale = Locale.CHINA
                updateLanguage(languageInfo, Locale.CHINA)
            }
            "Chinese-HK" -> {
                resources.configuration.locale = Locale("zh", "HK")
                updateLanguage(languageInfo, Locale("zh", "HK"))

            }
            "English" -> {
                resources.configuration.locale = Locale.ENGLISH
                updateLanguage(languageInfo, Locale.ENGLISH)

            }
        }
    }

    private fun goLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * The answer is handled in the App_VERION_CHECK branch of httpSuccess, the last step of the
     * success chain.
     */
    private fun checkAppVersion() {
        splashViewModel.appCheck()
    }

    /**
     * Sends plain, unencrypted fields keyed by phoneNumber through splashViewModel.register,
     * unlike doRegisterByEncryption, which sends a single hex "data" field.
     */
    fun doRegister() {

        val params = mutableMapOf(
            "phoneNumber" to username,

            "password" to "123456",
            "checkPassword" to "123456",
            "id" to "5185",
            "clientIp" to "127.0.0.1",
            "from" to "5"

        )
        splashViewModel.register(params)
    }

    /**
     * Synchronized because it is called from the JavaScript bridge thread as well as from UI
     * callbacks and dialog buttons. It builds the JSON, encrypts it with AESUtil.RegisterEncrypt
     * using the companion key and IV, and hex-encodes the result into "data". If either key is
     * empty, it returns without a request or any UI change.
     */
    @Synchronized
    fun doRegisterByEncryption() {
        var jsonObject = JsonObject()

        jsonObject.addProperty("password", "123456")
        jsonObject.addProperty("checkPassword", "123456")
        jsonObject.addProperty("invitationCode", "5185")
        jsonObject.addProperty("clientIp", "127.0.0.1")
        jsonObject.addProperty("from", "5")
        // username is lateinit in the companion. Reaching this line before startSplash or initApp
        // has set it throws UninitializedPropertyAccessException.
        jsonObject.addProperty("androidDevice", username)

        // The captcha field is omitted while captchaVerifyParam is still empty, as on the
        // direct-registration path.
        if (captchaVerifyParam.isNotEmpty()) {
            jsonObject.addProperty("captchaVerifyParam", captchaVerifyParam)
        }

        if (registerKey.isNotEmpty() && registerIV2.isNotEmpty()) {
            val params = mutableMapOf(
                "data" to AESUtil.byteArrayToHexStr(
                    AESUtil.RegisterEncrypt(
                        jsonObject.toString(),
                        registerKey,
                        registerIV2
                    )
                )
            )
            splashViewModel.registerByEncryption(params)
        }
    }

    /**
     * Each failure type has its own recovery: REGISTER offers the domain chooser, LOGIN offers a
     * retry dialog, and CHECK_LOGIN refetches hosts. Other request types are ignored.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {

        when (httpStatus.reqType) {
            HttpReqType.REGISTER -> {
                this@SplashActivity.loadingLayout.visibility = View.GONE
                webProgressBar.visibility = View.INVISIBLE
                Log.d("httpFailure  HttpReqType.REGISTER")
                try {
                    RxToast.error("检测到网络异常,请尝试切换其他地址.")
                    // The dialog is created once and not shown again while it is already visible,
                    // so repeated register failures do not stack dialogs.
                    if (null == dialogDoMainChoose) {
                        dialogDoMainChoose = DialogDoMainChoose(this@SplashActivity)
                    }
                    if (null != dialogDoMainChoose && !dialogDoMainChoose!!.isShowing()) {
                        dialogDoMainChoose?.apply {
                            setOnTryButtonListener(object :
                                DialogDoMainChoose.OnTryButtonListener {
                                override fun cancel() {
                                    Log.d("tryButton REGISTER cancel")
                                    dialogDoMainChoose?.dismiss()
                                    dialogDoMainChoose = null
                                }

                                // Try resends the registration and leaves the dialog open.
                                // Choosing a list item resends it and then dismisses the dialog.
                                override fun tryButton() {
                                    MMKV.defaultMMKV().decodeString("current_host", "")
                                    doRegisterByEncryption()
                                }
                            })
                            setOnListItemListener(object :
                                DialogDoMainChoose.OnListItemListener {
                                override fun listItemClick() {
                                    doRegisterByEncryption()
                                    dialogDoMainChoose?.dismiss()
                                }
                            })
                            show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            HttpReqType.LOGIN -> {
                // Retry logs in with remember_username, or the device username when that is
                // absent, plus the fixed password, each AES-encrypted and hex-encoded. The !!
                // throws if either conversion returns null.
                MaterialDialog(this).message(text = errorTips).positiveButton(R.string.confirm) {
                    val usernameHex = AESUtil.byteArrayToHexStr(AESUtil.encrypt(MMKV.defaultMMKV().decodeString("remember_username", username)))
                    val pwHex = AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                    splashViewModel.login(usernameHex!!, pwHex!!)
                }.negativeButton(R.string.cancel) {
                    it.dismiss()
                    finish()
                }.show()
            }
            HttpReqType.CHECK_LOGIN -> {
                Log.d("httpFailure  HttpReqType.CHECK_LOGIN")
                try {
                    RxToast.error("检测到网络异常,请尝试切换其他地址.")
                    // Each CHECK_LOGIN failure refetches hosts and retries, so failures repeat
                    // this loop until the fallback itself fails, which sends the user to
                    // LoginActivity. An exception while setting up the retry also goes to login.
                    SplashHelper(splashViewModel).getHostWithFallback { isSuccess: Boolean ->
                        MainScope().launch {
                            if (isSuccess) {
                                splashViewModel.checkLogin()
                            } else {
                                goLogin()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    goLogin()
                }

            }
            else -> {}
        }
    }

    /**
     * The lint suppression covers the setOnTouchListener in the 403 branch, which does not call
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.REGISTER -> {
                // A success response closes any domain-chooser dialog left open by an earlier
                // register failure.
                dialogDoMainChoose?.dismiss()
                val registerRsp = httpStatus.rsp as RegisterRsp
                // Register codes are strings. "10000" and "200" are treated as success, "20062"
                // and "403" each have their own handling, and anything else offers a retry.
                when (registerRsp.code) {
                    "10000", "200" -> {
                        registerRsp.let {
                            if (null != it.data) {
                                if (TextUtils.isEmpty(it.data.phoneNumber)) {
                                    // remember_username prefers the phoneNumber returned by the
                                    // server and falls back to the device username when data or
                                    // phoneNumber is missing. Later login calls read this key.
                                    MMKV.defaultMMKV().encode("remember_username", username)
                                } else {
                                    MMKV.defaultMMKV()
                                        .encode("remember_username", it.data.phoneNumber)
                                }
                            } else {
                                MMKV.defaultMMKV().encode("remember_username", username)
                            }
                        }

                        MMKV.defaultMMKV().encode("remember_password", "123456")
                        // Setting is_register makes future routeNextScreen calls skip registration
                        // and go straight to checkLogin.
                        MMKV.defaultMMKV().encode("is_register", true)
                        MMKV.defaultMMKV().encode("note_default_psw", true)
                        val phoneHex = AESUtil.byteArrayToHexStr(AESUtil.encrypt(MMKV.defaultMMKV().decodeString("remember_username", username)))
                        val pwHex = AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                        // Writes true when the key is absent, since the default is true. A stored
                        // false is left unchanged.
                        if (MMKV.defaultMMKV().decodeBool("is_initialization", true)) {
                            MMKV.defaultMMKV().encode("is_initialization", true)
                        }

                        // Logs in immediately with the username just saved. The LOGIN success
                        // branch then continues to checkLogin.
                        splashViewModel.login(phoneHex!!, pwHex!!)

                    }
                    "20062" -> {
                        // The server message is shown, the same remember_username rule as in
                        // success is applied, and the user is sent to LoginActivity without
                        // logging in.
                        registerRsp.message?.let {
                            RxToast.error(it)
                        }
                        registerRsp.let {
                            if (null != it.data) {
                                if (TextUtils.isEmpty(it.data.phoneNumber)) {
                                    MMKV.defaultMMKV().encode("remember_username", username)
                                } else {
                                    MMKV.defaultMMKV()
                                        .encode("remember_username", it.data.phoneNumber)
                                }
                            } else {
                                MMKV.defaultMMKV().encode("remember_username", username)
                            }
                        }
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }
                    "403" -> {
                        // The progress bar is hidden and the message shown, leaving the captcha
                        // WebView usable. The touch listener returns false, so touches still reach
                        // the WebView's default handling.
                        webProgressBar.visibility = View.INVISIBLE
                        registerRsp.message?.let {
                            RxToast.error(it)
                        }
                        webView?.setOnTouchListener { _, _ ->
                            false
                        }
                    }
                    else -> {
                        MaterialDialog(this).message(text = errorTips)
                            .positiveButton(R.string.retry) {
                                doRegisterByEncryption()
                            }
                            .negativeButton(R.string.cancel) {
                                it.dismiss()
                                finish()
                            }.show()
                    }
                }
            }
            HttpReqType.LOGIN -> {
                // A response that is not a LoginRsp is ignored without feedback. Only the string
                // code "1000" counts as success.
                val loginRsp = httpStatus.rsp
                if (loginRsp is LoginRsp) {
                    if (loginRsp.code == "1000") {
                        MMKV.defaultMMKV().run {
                            // The token is logged only as "empty" or "***". The token, ph_token
                            // and user_id are stored before checkLogin runs.
                            Log.i(" HttpReqType.LOGIN token ==> " + (if (loginRsp.data?.vpnToken.isNullOrEmpty()) "empty" else "***"))
                            encode("token", loginRsp.data?.vpnToken)
                            encode("ph_token", loginRsp.data?.phToken)
                            encode("user_id", loginRsp.data?.userId)
                        }
                        splashViewModel.checkLogin()
                    } else {
                        MaterialDialog(this@SplashActivity).message(text = errorTips)
                            .positiveButton(R.string.retry) {
                                val usernameHex = AESUtil.byteArrayToHexStr(AESUtil.encrypt(MMKV.defaultMMKV().decodeString("remember_username", username)))
                                val pwHex = AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                                splashViewModel.login(usernameHex!!, pwHex!!)
                            }
                            .negativeButton(R.string.cancel) {
                                it.dismiss()
                                finish()
                            }.show()
                    }
                }
            }
            HttpReqType.CHECK_LOGIN -> {
                dialogDoMainChoose?.dismiss()
                // CHECK_LOGIN uses an integer code, where 0 is success and any other value leads
                // to LoginActivity.
                val checkLoginRsp = httpStatus.rsp as CheckLoginRsp
                if (checkLoginRsp.code == 0) {
                    Log.d("splash CHECK_LOGIN==>")
                    checkLoginRsp.data?.let {
                        MainApplication.setUserInfo(it)
                    }
                    val expired =
                        checkLoginRsp.data?.expired
                    val isPerfect =
                        checkLoginRsp.data?.isPerfect
                    val userCommand = checkLoginRsp.data?.userCommand
                    // Missing data falls back to expired true, isPerfect true, vpn_valid_period 0
                    // and an empty userCommand, so a response without data is stored as expired.
                    MMKV.defaultMMKV().encode("expired", expired ?: true)
                    MMKV.defaultMMKV().encode("vpn_valid_period", checkLoginRsp.data?.vpnExpireTime ?: 0L)
                    MMKV.defaultMMKV().encode("isPerfect", isPerfect ?: true)
                    MMKV.defaultMMKV().encode("userCommand", userCommand ?: "")

                    // Only a valid login reaches the version check, which decides between the
                    // update dialog and YMMainActivity.
                    checkAppVersion()
                } else {
                    goLogin()
                }
            }
            HttpReqType.SplashBg -> {
                val startingBeans = httpStatus.rsp as StartingBeans
                // The background changes only when data exists and data.exist is true.
                // Glide.with(this) ties the load to the activity's lifecycle, so a load still
                // pending when the activity is destroyed is dropped.
                if (startingBeans.data != null) {
                    if (startingBeans.data!!.exist) {
                        android.util.Log.d(
                            "SplashActivityStarting",
                            "startingBeans.data!!.img::" + startingBeans.data!!.img
                        )
                        Glide
                            .with(this)
                            .asBitmap()
                            .load(startingBeans.data!!.img)
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    mainLayout.setBackgroundDrawable(BitmapDrawable(resource))
                                }
                            })

                    }
                }
            }
            HttpReqType.App_VERION_CHECK -> {
                val appVersionCheckRsp = httpStatus.rsp as AppVersionCheckRsp
                Log.i("App_VERION_CHECK ==>" + appVersionCheckRsp)
                // Requires integer code 200 and a non-empty versionPath. Any other response goes
                // straight to YMMainActivity. A forced update takes precedence over isUpgrade, and
                // when neither is set the app moves on to the main screen.
                when {
                    appVersionCheckRsp.code == 200 && !TextUtils.isEmpty(appVersionCheckRsp.data?.versionPath) -> {
                        appVersionCheckRsp.data?.let {
                            if (it.isForce) {
                                if (!TextUtils.isEmpty(it.versionPath)) {
                                    showVersionDialog(
                                        it.versionPath!!,
                                        it.illustrate ?: "", true
                                    )
                                }
                            } else if (it.isUpgrade) {

                                if (!TextUtils.isEmpty(it.versionPath)) {
                                    showVersionDialog(
                                        it.versionPath!!,
                                        it.illustrate ?: "", false
                                    )
                                }
                            } else {
                                startActivity(Intent(this, YMMainActivity::class.java))
                                finish()
                            }
                        }

                    }
                   else -> {
                        startActivity(Intent(this, YMMainActivity::class.java))
                        finish()
                    }
                }
            }
            else -> {}

        }
    }

    /**
     * Delegates to the companion version, which YMMainActivity can also call with its own
     * activity.
     */
    fun installApk(filePath: String) = installApk(this, filePath)


    /**
     * RequiresApi(M) because Activity.requestPermissions is an API 23 method.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("onActivityResult requestCode==>${requestCode}")
        // After returning from app settings, permissions are re-checked. Routing then registers
        // directly, or the still-missing permissions are requested again.
        if (requestCode == settingsRequestCode) {
            if (collectMissingPermissions(requiredPermissions)) {
                routeNextScreen(isNeedRegister = true)
            } else {
                requestPermissions(missingPermissions.toTypedArray(), permissionRequestCode)
            }
        } else if (requestCode == captchaRequestCode) {
            // The captcha result arrives under the extras key "REQUEST_CODE_Captcha_Result_Key"
            // and triggers a new registration attempt that includes it.
            val captchaInfo = data?.extras?.getString("REQUEST_CODE_Captcha_Result_Key")
            captchaVerifyParam = captchaInfo.toString()
            Log.d("onActivityResult captchaInfo==>${captchaVerifyParam}")
            doRegisterByEncryption()
        }

    }

    /**
     * Only a result for permissionRequestCode fills deniedPermissions. With that set non-empty and
     * required permissions still missing, the user is sent to app settings. With it empty, the
     * method routes when everything is granted and finishes otherwise.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        android.util.Log.e("data", "onRequestPermissionsResult requestCode==> $requestCode")
        for (index in permissions.indices) {
            android.util.Log.e("data", "onRequestPermissionsResult permissions ==> ${permissions[index]}")
        }
        for (index in grantResults.indices) {
            android.util.Log.e("data", "onRequestPermissionsResult grantResults==> ${grantResults[index]}")
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val deniedPermissions = HashSet<String>()
        if (requestCode == permissionRequestCode) {
            for (index in permissions.indices) {
                val permission: String = permissions[index]
                // shouldShowRequestPermissionRationale is false for granted permissions and for
                // ones denied with "don't ask again". Only a permission in the second case, denied
                // without rationale, goes into deniedPermissions. For example, X denied with
                // "don't ask again" gives rationale false and a denied result, so X is added.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) == false) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.remove(permission)
                    } else {
                        deniedPermissions.add(permission)
                    }
                } else {
                    //点击了禁止后弹的权限声明(点击了权限拒绝且没有选【禁止后弹】)
                    deniedPermissions.remove(permission)
                }
            }
        }
        if (deniedPermissions.isNotEmpty()) {
            // If everything required is granted despite the denials, routing proceeds and no
            // settings prompt appears.
            if (collectMissingPermissions(requiredPermissions)) {
                routeNextScreen(isNeedRegister = true)
                return
            }
            val info = StringBuilder()
            val iterator = deniedPermissions.iterator()
            while (iterator.hasNext()) {
                // A phone-state or Wi-Fi name that is no longer in missingPermissions is removed,
                // so the prompt lists only outstanding ones. Other permission names stay in the
                // set without a label.
                when (iterator.next()) {
                    Manifest.permission.READ_PHONE_STATE -> {
                        //读取手机信息
                        if (missingPermissions.contains(Manifest.permission.READ_PHONE_STATE)) {
                            info.append("【手机信息】")
                        } else {
                            iterator.remove()
                        }
                    }
                    Manifest.permission.ACCESS_WIFI_STATE -> {
                        //WIFI信息
                            if (missingPermissions.contains(Manifest.permission.ACCESS_WIFI_STATE)) {
                                info.append("【访问WIFI信息】")
                            } else {
                                iterator.remove()
                            }
                        }
                }
            }
            RxDialogSureCancel(this).run {
                setContent("需要${info.toString()}权限，由于您设置了不再提示，需要手动开启权限！")

                setCancelListener {
                    cancel()
                    finish()
                }
                // Sure opens this app's details page with settingsRequestCode, so onActivityResult
                // re-checks permissions on return. Cancel closes the dialog and finishes the
                // activity.
                setSureListener {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    this@SplashActivity.startActivityForResult(intent, settingsRequestCode)
                }
                show()
                Logger.i("${deniedPermissions.size}需要${info.toString()}权限，由于您设置了不再提示，需要手动开启权限！")
            }
        } else {
            if (collectMissingPermissions(requiredPermissions)) {
                routeNextScreen(isNeedRegister = true)
            } else {
                finish()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun onStarted() {
        super.onStarted()

    }

    /**
     * Persists the chosen language, then pushes the locale into this activity's Resources. Views
     * that are already inflated keep their text, and only later resource lookups use the new
     * locale.
     */
    fun updateLanguage(language: String, locale: Locale) {
        MMKV.defaultMMKV().encode("languageInfo", language)
        val dm = resources.displayMetrics;
        val config = resources.configuration;
        config.locale = locale
        resources.updateConfiguration(config, dm);
    }

    /**
     * Static state shared with other activities. username is lateinit and set on startup, while
     * registerKey and registerIV2 stay empty until initApp derives them.
     */
    companion object {
        lateinit var username: String

        var registerKey: String = ""

        var registerIV2: String = ""

        /** Hands the downloaded apk at [filePath] to the package installer (also for YMMainActivity's update). */
        fun installApk(activity: Activity, filePath: String) {
            val file = File(filePath)
            val sdkVersion: Int = Build.VERSION.SDK_INT
            // 1、先获取安装apk的url，
            // 2、将apk的url页面重定向到PackageInstaller中
            //   通过startActivity，调到PackageInstaller页面，完成安装界面
            var apkUri: Uri
            if (sdkVersion >= Build.VERSION_CODES.N) {
                // 此处注意，FileProvider的值为 applicationId+.fileprovider
                apkUri =
                    FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            } else {
                apkUri = Uri.fromFile(file)
            }
            val install = Intent(Intent.ACTION_VIEW)
            install.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // NEW_TASK allows starting the installer even when the given activity is finishing.
            install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (sdkVersion >= Build.VERSION_CODES.N) {
                // Grants the installer temporary read access to the content URI. Without it, the
                // installer cannot open the file.
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(install)
        }
    }
}
