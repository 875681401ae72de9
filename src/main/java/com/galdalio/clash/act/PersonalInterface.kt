/*
 * Shows the account page: the expiry date, the username, VIP or temporary status, and entries to
 * recharge, settings, sharing, support, node choice and the app access mode. onCreate binds the
 * views first, then has MainAtyVM request the expense record and node info. Their replies, and
 * those of sign-in and the login check, come back by request type into httpLoading, httpSuccess
 * and httpFailure. The expiry lives in MMKV under "vpn_valid_period" and "expired";
 * storeLaterExpiry writes it only when the new value is later, isVpnExpired gates sign-in and node
 * choice on it, and expireDateText formats it. A node picked in ChangeNodeActivity updates the
 * flag, may call startClash through YMMainActivity's shared state, and closes this page.
 */
package com.galdalio.clash.act

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.service.model.AccessControlMode
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.net.http.entity.VipSignRsp
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogNotice
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.view.popwindow.CommonPopupWindow
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.webview.BZYWebViewActivity
import com.galdalio.clash.webview.CustomerServiceWebView
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every click handler is wired in bindViews, which runs before loadUserInfo, so all lateinit views
 * are set before any request result can reach them.
 */
class PersonalInterface : BaseActivity() {
    //充值
    private lateinit var rechargeLayout: ConstraintLayout
    /**
     * Hidden or shown only by the SelectNode reply, together with locationLayout.
     */
    private lateinit var  fireLayout: ConstraintLayout//官网
    //设置
    private lateinit var settingLayout: ConstraintLayout//设置
    //分享
    private lateinit var shareLayout:ConstraintLayout//分享
    //客服
    private lateinit var customerServiceLayout: ConstraintLayout//客服
    //防丢
    private lateinit var preventLossLayout: ConstraintLayout
    // 通知
    private lateinit var noticeLossLayout: ConstraintLayout
    //电报群
    private lateinit var paperPlaneLayout: ConstraintLayout
    //应用模式
    private lateinit var applicationModeLayout: ConstraintLayout
    /**
     * Label next to the access-mode entry; a popup selection overwrites it, and the popup is
     * anchored below it.
     */
    private lateinit var applicationModeText: TextView
    //签到
    private lateinit var signInLayout: ConstraintLayout
    //选择节点
    private lateinit var locationLayout: ConstraintLayout
    //修改密码
    private lateinit var cancellationText: TextView
    //活动支持
    private lateinit var activityLayout: ConstraintLayout
    //到期时间
    private lateinit var expirationDateText: TextView
    //用户编号
    private lateinit var userNumberText:TextView
    //用户状态
    private lateinit var userStateText: TextView
    //返回
    private lateinit var backImage: AppCompatImageView
    //模型
    private lateinit var mainAtyVM: MainAtyVM
    //节点旗子
    private lateinit var flagImage: AppCompatImageView
    /**
     * Rebuilt on every tap of the access-mode entry, so it holds only the most recent popup.
     */
    private  var popupWindow: CommonPopupWindow?= null
    /**
     * Popup placement: below the anchor, left edges aligned.
     */
    private  lateinit var layoutGravity: CommonPopupWindow.LayoutGravity
    /**
     * Loading dialog for the payment-result query; shown by httpLoading for CHECK_LOGIN and
     * dismissed when that request succeeds or fails.
     */
    var payResultLoading: RxDialogShapeLoading?= null

    /**
     * Page counter passed to getExpensesRecord; it starts at page 1.
     */
    private val pageInfo = PageInfo()
    private val tag = "PersonalInterface"
    /**
     * Order matters: loadUserInfo writes into views that bindViews must have looked up first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.personal_interface_layout)
        bindViews()
        loadUserInfo()
    }
    /**
     * Fills the header from the launching intent and MMKV, then fires two requests whose results
     * land in httpSuccess and httpFailure.
     */
    private fun loadUserInfo() {
        mainAtyVM = ViewModelProvider(this).get(MainAtyVM::class.java)
        // Hooks this activity to the view model's request states, which arrive in the three http
        // callbacks below.
        observe(this, mainAtyVM)
        // "ExpirationDate" is the text expireDateText produced for the caller; if the extra is
        // missing, Kotlin string concatenation appends the text "null" to the label.
        val expirationDateStr = intent.getStringExtra("ExpirationDate")
        android.util.Log.i(tag,"ExpirationDate::"+expirationDateStr)
        expirationDateText.text = resources.getString(R.string.expire_date)+expirationDateStr
        val userName = MMKV.defaultMMKV().decodeString("remember_username")
        userNumberText.text = userName
        // Its result decides the user-state label: VIP or temporary (see the EXPENSES_RECORD
        // branches).
        mainAtyVM.getExpensesRecord(pageInfo)
        // Its SelectNode reply decides whether the node-choice and official-site entries are made
        // visible.
        mainAtyVM.getSelectNodeInfo()
    }
    private fun bindViews() {
        val clTitle = findViewById<ConstraintLayout>(R.id.clTitle)
        // The title bar is given a top margin equal to the status bar height.
        val statusBarHeight = Utils.getStatusBarHeight(this)
        Utils.setLayoutMargins(clTitle, 0, statusBarHeight, 0, 0)
        rechargeLayout = findViewById(R.id.ClRecharge)
        settingLayout = findViewById(R.id.ClSetting)
        shareLayout = findViewById(R.id.ClShare)
        customerServiceLayout = findViewById(R.id.ClCustomerService)
        preventLossLayout = findViewById(R.id.ClPreventLoss)
        noticeLossLayout = findViewById(R.id.ClNoticeLoss)
        paperPlaneLayout = findViewById(R.id.ClPaperPlane)
        cancellationText = findViewById(R.id.TVCancellation)
        activityLayout = findViewById(R.id.ClActivity)
        expirationDateText = findViewById(R.id.TVExpirationDate)
        userNumberText = findViewById(R.id.UserNumber)
        userStateText = findViewById(R.id.userState)
        backImage = findViewById(R.id.IVBack)
        flagImage = findViewById(R.id.ivYY)
        signInLayout = findViewById(R.id.ClQD)
        locationLayout = findViewById(R.id.clLocation)
        applicationModeLayout = findViewById(R.id.clApplicationMode)
        applicationModeText = findViewById(R.id.TVApplicationModeTxt)
        fireLayout  = findViewById(R.id.clFire)

        // Each handler receives the clicked view; most of them ignore it.
        fireLayout.setOnClickListener { openOfficialSite(it) }
        applicationModeLayout.setOnClickListener { showApplicationModePopup(it) }
        locationLayout.setOnClickListener { openChangeNode(it) }
        signInLayout.setOnClickListener { onSignInClick(it) }
        rechargeLayout.setOnClickListener { openMemberRecharge(it) }
        settingLayout.setOnClickListener { openSettings(it) }
        customerServiceLayout.setOnClickListener { openCustomerService(it) }
        preventLossLayout.setOnClickListener { openLossPrevention(it) }
        shareLayout.setOnClickListener { openShare(it) }
        noticeLossLayout.setOnClickListener { showNotice(it) }
        paperPlaneLayout.setOnClickListener { openTelegram(it) }
        cancellationText.setOnClickListener { openChangePassword(it) }
        activityLayout.setOnClickListener { openActivityPage(it) }
        backImage.setOnClickListener { closePage(it) }
        userNumberText.setOnClickListener { copyUsername(it) }
    }

    private fun openOfficialSite(view: View) {
        val uri = Uri.parse("https://official.example/")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * Lets the user pick one of three access-control modes, but only while Clash is not running.
     * The choice is applied to serStore, saved in MMKV under "ApplicationMode" and shown in
     * applicationModeText.
     */
    private fun showApplicationModePopup(view: View) {
        // The mode cannot change while acceleration is on, so a toast is shown and no popup is
        // built.
        if( YMMainActivity.clashRunning){
            RxToast.info("请关闭加速后再选择.")
            return
        }
        // A fixed width of 500 and a wrap-content height; the anonymous subclass supplies the
        // popup's view setup.
        popupWindow = object : CommonPopupWindow(
            this,
            R.layout.applicationmode_popwindow_item,
            500,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ) {
            // Highlights the saved mode, then wires the three rows; the saved strings must match
            // the ones the select functions store.
            override fun initView() {
                val view = getContentView()
                val layoutAll = view.findViewById<LinearLayout>(R.id.LLAll)
                val allApp = view.findViewById<TextView>(R.id.TVAllApp)
                val layoutChoose = view.findViewById<LinearLayout>(R.id.LLChoose)
                val choose = view.findViewById<TextView>(R.id.TVChoose)
                val layoutNoChoose = view.findViewById<LinearLayout>(R.id.LLNoChoose)
                val noChoose = view.findViewById<TextView>(R.id.TVNoChoose)
                // If nothing was saved yet, the all-apps row is highlighted as the default; an
                // unknown saved value highlights no row.
                val selectedMode = MMKV.defaultMMKV().decodeString("ApplicationMode")

                // Highlighted rows get the color_clash background and white text; the other rows
                // keep the layout's own look.
                val whiteColor = resources.getColor(R.color.white)
                // 根据保存的模式设置选中状态
                if (selectedMode.isNullOrEmpty()) {
                    layoutAll.setBackgroundResource(R.color.color_clash)
                    allApp.setTextColor(whiteColor)
                } else {
                    when (selectedMode) {
                        "AllApp" -> {
                            layoutAll.setBackgroundResource(R.color.color_clash)
                            allApp.setTextColor(whiteColor)
                        }
                        "ChooseApp" -> {
                            layoutChoose.setBackgroundResource(R.color.color_clash)
                            choose.setTextColor(whiteColor)
                        }
                        "noChooseApp" -> {
                            layoutNoChoose.setBackgroundResource(R.color.color_clash)
                            noChoose.setTextColor(whiteColor)
                        }
                    }
                }
                layoutAll.setOnClickListener{ selectAllAppsMode(it) }
                layoutChoose.setOnClickListener{ selectChooseAppMode(it) }
                layoutNoChoose.setOnClickListener{ selectDenyAppMode(it) }
            }

            // Each select function applies the mode to serStore, saves the matching key string,
            // updates the page label and dismisses the popup.
            private fun selectAllAppsMode(view: View) {
                //allow_all_apps
                serStore.setAccessControlMode(AccessControlMode.AcceptAll)
                // "AllApp" is the value initView checks for this row.
                MMKV.defaultMMKV().encode("ApplicationMode","AllApp")
                applicationModeText.setText(R.string.allow_all_apps)
                getPopupWindow().dismiss()
            }

            private fun selectChooseAppMode(view: View) {
                //allow_selected_apps
                serStore.setAccessControlMode(AccessControlMode.AcceptSelected)
                // "ChooseApp" is the value initView checks for this row.
                MMKV.defaultMMKV().encode("ApplicationMode","ChooseApp")
                applicationModeText.setText(R.string.allow_selected_apps)
                getPopupWindow().dismiss()
            }

            private fun selectDenyAppMode(view: View) {
                //deny_selected_apps
                serStore.setAccessControlMode(AccessControlMode.DenySelected)
                // "noChooseApp" is the value initView checks for this row.
                MMKV.defaultMMKV().encode("ApplicationMode","noChooseApp")
                applicationModeText.setText(R.string.deny_selected_apps)
                getPopupWindow().dismiss()
            }

            override fun initEvent() {}
        }
        // The popup is always anchored to the mode label, not to the tapped view, with zero
        // offsets.
        layoutGravity = CommonPopupWindow.LayoutGravity(CommonPopupWindow.LayoutGravity.TO_BOTTOM or CommonPopupWindow.LayoutGravity.ALIGN_LEFT)
        // The non-null assertion holds because the field was assigned just above.
        popupWindow!!.showBashOfAnchor(applicationModeText, layoutGravity, 0, 0)
    }

    private fun openTelegram(view: View) {
        val uri = Uri.parse("https://t.me/sample_group")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        startActivity(intent)
    }

    private fun openChangePassword(view: View) {
        val intent = Intent(this, ChangePwdActivity::class.java)
        startActivity(intent)
    }

    private fun openActivityPage(view: View) {
        val intent = Intent(this, ActivityActivity::class.java)
        startActivity(intent)
    }

    private fun closePage(view: View) {
        finish()
    }

    /**
     * Copies the stored username from MMKV, the same key that filled userNumberText, so the copied
     * text matches the label.
     */
    private fun copyUsername(view: View) {
        val text = MMKV.defaultMMKV().decodeString("remember_username")
        val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cmb.setPrimaryClip(ClipData.newPlainText("text", text))
        RxToast.info(resources.getString(R.string.CopyToClipboard))
    }

    /**
     * Blocked when the account is expired; otherwise it opens the node list and waits for its
     * result in onActivityResult.
     */
    private fun openChangeNode(view: View) {
        if(isVpnExpired()){
            RxToast.info(resources.getString(R.string.AccountExpired)) // 提示过期
            return
        }
        val intent = Intent(this, ChangeNodeActivity::class.java)
        // The current node and the running state are passed only when a node id is known; with an
        // empty newUuid the list opens without them.
        if (!TextUtils.isEmpty(YMMainActivity.newUuid)) {
            intent.putExtra("current_node", YMMainActivity.newUuid)
            intent.putExtra("vpn_is_runing", YMMainActivity.clashRunning)
        }

        // The request code must match the check in onActivityResult, which closes this page.
        startActivityForResult(intent, NewAccFragment.CHECK_NODE_REQUEST_CODE)
    }
    /**
     * Sign-in is refused for expired accounts; on success, the VIPSIGN reply triggers a login
     * check that refreshes the expiry.
     */
    private fun onSignInClick(view: View) {
        if(isVpnExpired()){
            RxToast.info(resources.getString(R.string.AccountExpired)) // 提示过期
            return
        }
        mainAtyVM.vipSign()
    }
    private fun openMemberRecharge(view: View) {
        val intent = Intent(this, MemberRechargeActivity::class.java)
        // Request code 3 is never compared in onActivityResult; a paid result is recognised by
        // resultCode alone.
        startActivityForResult(intent, 3)
    }

    private fun openSettings(view: View) {
        val intent = Intent(this, SetUpActivity::class.java)
        startActivity(intent)
    }

    private fun openCustomerService(view: View) {
        val intent = Intent(this, CustomerServiceWebView::class.java)
        startActivity(intent)
    }

    private fun openLossPrevention(view: View) {
        val intent = Intent(this, LossPreventionActivity::class.java)
        startActivity(intent)
    }

    private fun openShare(view: View) {
        val intent = Intent(this, ShareActivity::class.java)
        startActivity(intent)
    }

    /**
     * Shows the stored notice text and download state in a DialogNotice.
     */
    private fun showNotice(view: View) {
        // A missing "have_read" falls back to a default message, so the non-null assertion does
        // not fail; "have_download_read" falls back to an empty string.
        val content  = MMKV.defaultMMKV().decodeString("have_read","暂无新通知")!!
        val downloadState  = MMKV.defaultMMKV().decodeString("have_download_read","")!!
        val dialog  = DialogNotice(this, content, downloadState)
        dialog.apply {
            // Tapping read only closes the dialog; nothing is written back to MMKV here.
            setOnReadClickListener(object :  DialogNotice.OnReadClickListener{
                override fun onReadClick() {
                    dismiss()
                }
            })
        }
        dialog.show()

    }

    private fun showLoading(message: String) {
        // A new dialog replaces the field each time, so the one it replaces is dismissed first.
        payResultLoading?.dismiss()
        payResultLoading = RxDialogShapeLoading(this)
        payResultLoading!!.setMessage(message)
        payResultLoading!!.show()
    }

    /**
     * VIPSIGN shows the server message, CHECK_LOGIN also closes the loading dialog, and a failed
     * expense record marks the user as temporary.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.VIPSIGN -> RxToast.error(resources.getString(R.string.CheckFailed) + httpStatus.msg)
            HttpReqType.CHECK_LOGIN -> {
                RxToast.error(resources.getString(R.string.QueryFailed))
                if (payResultLoading != null) payResultLoading!!.dismiss()
            }

            HttpReqType.EXPENSES_RECORD ->{
                userStateText.text = this.resources.getString(R.string.TemporaryUser);
            }
            else -> {
            }
        }
    }

    /**
     * Only the login check shows a loading dialog; other requests load silently.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            showLoading(resources.getString(R.string.QueryingPaymentResults))
        }
    }

    /**
     * Dispatches each successful reply by request type; each reply is cast to the response class
     * expected for that type.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.VIPSIGN -> {
                val vipSignRsp = httpStatus.rsp as VipSignRsp
                // Sign-in success uses the string code "1000", while the login check below uses
                // the numeric code 0.
                if ("1000" == vipSignRsp.code) {
                    // The gift defaults to 30 minutes when the reply has no data or no
                    // signGiftmins.
                    var giftMins = 30
                    val rspData = vipSignRsp.data
                    if (rspData != null && rspData.signGiftmins != null) {
                        giftMins = rspData.signGiftmins!!.toInt()
                    }
                    val giveStr = resources.getString(R.string.SingInGive)
                    // The resource text holds a literal "%d" that is replaced as text; a gift of
                    // 45 turns "%d" into "45".
                    RxToast.info(giveStr.replace("%d", giftMins.toString()))
                    // Signing in extends the account, so the login check fetches the new expiry
                    // and shows it.
                    mainAtyVM.checkLogin()
                } else {
                    RxToast.info(resources.getString(R.string.CheckFailed) + vipSignRsp.message)
                }
            }

            HttpReqType.CHECK_LOGIN -> {
                // This reply also comes from the check made after a paid recharge or a sign-in.
                val checkLoginRsp  = httpStatus.rsp as CheckLoginRsp
                val code = checkLoginRsp.code;
                // A null or non-zero code counts as a failed query; when the new expiry is not
                // later than the stored one, the label stays as it is and no toast is shown.
                if(code == null  || code != 0){
                    RxToast.info(resources.getString(R.string.QueryFailed))
                }else if (storeLaterExpiry(checkLoginRsp.data)) {
                    setExpireDate()
                    RxToast.info(resources.getString(R.string.SuccessfullyUpdatedUserInformation))
                }
                // The loading dialog is dismissed whatever the outcome above.
                if (payResultLoading != null) {
                    payResultLoading?.dismiss()
                }
            }

            HttpReqType.EXPENSES_RECORD ->{
                val expensesRecordRsp = httpStatus.rsp
                // A reply of any other type leaves the label unchanged.
                if (expensesRecordRsp is ExpensesRecordRsp) {
                    var  isVip = false;
                    // VIP only when the code is "1000" and at least one expense record exists; a
                    // null data or a null list counts as not VIP.
                    if("1000" == expensesRecordRsp.code && expensesRecordRsp.data?.expensesRecords?.isNotEmpty() ?: false){
                        isVip = true
                    }
                    userStateText.text = this.resources.getString( if  ( isVip) R.string.VIPUsers else R.string.TemporaryUser)
                }
            }
            HttpReqType.SelectNode -> {
               // 节点返回国旗信息时显示节点选择和官网入口
                 val showNode  = httpStatus.rsp  as ShowNode;
                 val  code = showNode.code
                 // Both entries are made visible only when the code is 200 and countryFlag is
                 // true; otherwise their visibility is not touched.
                 if(code == 200 && showNode.data?.countryFlag == true){
                     locationLayout.visibility = View.VISIBLE
                      fireLayout.visibility = View.VISIBLE
                 }
            }
            else -> {
            }
        }
    }
    /**
     * 更新旗子
     */
    fun updateCountryFlag(countryName: String) {
        // Runs on the main dispatcher because it changes an ImageView.
        launch(Dispatchers.Main) {
            // Checks run in order and the first substring match wins; for example "香港 01" maps to
            // flag_china and "美国洛杉矶 02" to flag_usa, while an unmatched name gets the generic node
            // icon.
            when {
                countryName.contains("中国", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_china)
                countryName.contains("香港", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_china)
                countryName.contains("日本", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_japan)
                countryName.contains("韩国", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_korea)
                countryName.contains("美国", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_usa)
                countryName.contains("德国", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_germany)
                countryName.contains("法国", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_france)
                countryName.contains("俄罗斯", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_russia)
                countryName.contains("新加坡", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_singapore)
                countryName.contains("英国", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_uk)
                countryName.contains("澳大利亚", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_australia)
                countryName.contains("印度", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_india)
                countryName.contains("加拿大", ignoreCase = true) -> flagImage.setImageResource(R.drawable.flag_canada)
                else -> flagImage.setImageResource(R.drawable.ic_nodes)
            }
        }
    }
    /**
     * Handles two results: a paid recharge, which is checked for every request code, and the node
     * choice, which always closes this page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        android.util.Log.i(tag, "onActivityResult ==>>>  AAAAAAAAAAAAA " + "requestCode:" + requestCode + "resultCode::" + resultCode + " ")
        // A paid recharge (openMemberRecharge): the new expiry comes in through CHECK_LOGIN.
        if (BZYWebViewActivity.isPaid(resultCode)) {
            // The CHECK_LOGIN reply stores the later expiry and refreshes the label.
            mainAtyVM.checkLogin()
        }
        if (requestCode == NewAccFragment.CHECK_NODE_REQUEST_CODE) {
            // Key names here must match those the node list puts in its result.
            val newNodeName = data?.extras?.getString("select_node_name")
            val newVPNState = data?.extras?.getBoolean("vpn_is_runing")
            android.util.Log.i(tag, "onActivityResult ==>>>  " + "Node:" + newNodeName)
            // The flag and the Clash start happen only when a node name came back; with no data,
            // the page still closes below.
            if (newNodeName != null) {
                updateCountryFlag(newNodeName)
                // If Clash is not running, startClash is called through the current
                // YMMainActivity; when current is null, nothing starts.
                if ( YMMainActivity.clashRunning ) {
                    android.util.Log.i(tag, "clashRunning " + YMMainActivity.clashRunning)
                }  else   YMMainActivity.current?.startClash()
                // checkGlo is called whether or not Clash was already running.
                YMMainActivity.current?.checkGlo()
                // A second startClash is made only if the node list reported the VPN as running
                // and clashRunning is still false after the first call.
                if (newVPNState == true && ! YMMainActivity.clashRunning) {
                    YMMainActivity.current?.startClash()
                }
            }
            // Runs for every node-choice result, including a cancelled one with null data.
            finish()
        }
    }
    /**
     * Page state for paged requests: page starts at 1, isFirstPage is true only at 1, nextPage
     * adds one and reset returns to 1.
     */
    class PageInfo {
       var page = 1
        val isFirstPage: Boolean
            get() = page == 1
        // 下一页
        fun nextPage() {
            page++
        }
        // 重置页码
        fun reset() {
            page = 1
        }
    }

    /**
     * Reformats the stored expiry; called after storeLaterExpiry reports a change.
     */
    fun  setExpireDate(){
        expirationDateText.text = expireDateText(this)
    }

    companion object {
        /**
         * Stores a login check's expiry and "expired" flag (also for NewMainActivity's check);
         * true if it did.
         */
        fun storeLaterExpiry(data: CheckLoginRsp.Data?): Boolean {
            // Nothing is written unless data is non-null and its vpnExpireTime is strictly later;
            // stored 1000 with new 2000 writes both keys and returns true, while new 1000 returns
            // false.
            val  kv = MMKV.defaultMMKV()
            // A missing value reads as 0, so on a first check any positive vpnExpireTime is
            // stored.
            var oldExpireTime = kv.decodeLong("vpn_valid_period", 0)
            data ?: return false
            var newExpireTime = data.vpnExpireTime
            if (newExpireTime <= oldExpireTime) return false
            // A missing expired flag is stored as true.
            if (data.expired != null) {
                kv.encode("expired", data.expired!!)
            }else{
                kv.encode("expired", true)
            }
            // The flag is written before the time; both come from the same data object.
            kv.encode("vpn_valid_period", data.vpnExpireTime)
            return true
        }

        /** The stored expiry as setExpireDate shows it; YMMainActivity passes it as "ExpirationDate". */
        fun expireDateText(context: Context): String {
            // An expired account shows the AccountExpired text instead of a date.
            val resources = context.resources
            val strTime = if (isVpnExpired()) {
                resources.getString(R.string.AccountExpired) // 提示过期
            } else {
                val vpnValidPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
                // A saved language wins over the device: "English" gives the English format and
                // any other non-empty value the Chinese one.
                val lang = MMKV.defaultMMKV().decodeString("languageInfo", "")
                if( !lang.isNullOrEmpty()){
                    if( lang== "English"){
                        formatEnglish(vpnValidPeriod)
                    }else{
                        formatChinese(vpnValidPeriod)
                    }
                }else {
                    // With no saved language, only a device language of "en" picks the English
                    // format.
                    val locale = resources.configuration.locale
                    if( locale.language == "en"){ formatEnglish(vpnValidPeriod)
                    }else formatChinese(vpnValidPeriod)
                }
            }
            return strTime
        }
        /**
         * Expired unless the stored time is positive and not earlier than now; a missing value
         * reads as 0, which counts as expired, and a time equal to now still counts as valid.
         */
        private fun isVpnExpired(): Boolean {
            val vpnValidPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
            val nowTime = System.currentTimeMillis()
            if (vpnValidPeriod > 0) {
                Log.d("validPeriod==>$vpnValidPeriod, nowTime==>$nowTime")
                if (vpnValidPeriod >= nowTime) return  false
            }
            return true
        }
        // 英文日期格式
         private fun formatEnglish(time :Long) :String{
             return  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH).format(time)
            } else {
                 SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH ).format(time)
             }
        }
        /**
         * Year, month and day with Chinese unit characters and a 24-hour clock, using the default
         * locale and time zone.
         */
        private fun formatChinese(time :Long) :String{
            return  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(time)
            } else {
                SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(time)
            }
        }
    }
}
