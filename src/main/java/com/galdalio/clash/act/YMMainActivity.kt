package com.galdalio.clash.act

import android.app.Activity.RESULT_OK
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.service.ClashManager
import com.cncat.vpn.service.ProfileManager
import com.cncat.vpn.service.model.Profile
import com.cncat.vpn.service.remote.IClashManager
import com.cncat.vpn.service.remote.IFetchObserver
import com.cncat.vpn.service.remote.IProfileManager
import com.cncat.vpn.service.remote.wrap
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.PhDownloadUrlData
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.DialogNotice
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.vm.NodeChangeViewModel
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主页面：连接/断开、版本更新、通知，以及连接期间的域名采集上传
 */
class YMMainActivity : BaseActivity() {
    val tag = "YMMainActivity"
    lateinit var mainAtyVM: MainAtyVM
    lateinit var IVInLinkIng: ContentLoadingProgressBar
    lateinit var TVInLinkIng: TextView
    lateinit var ClickToDisconnect: TextView
    lateinit var InTheLink: View
    lateinit var ClickTheLink: TextView
    lateinit var clickOnLink: View
    var dialogDoMainChoose: DialogDoMainChoose? = null
    private lateinit var nodeChangeVm: NodeChangeViewModel
    private var clashReceiver: BroadcastReceiver? = null
    private val requestCounter = AtomicInteger(0)

    companion object {
        var profileBinder: IProfileManager? = null
        var clashBinder: IClashManager? = null
        var clashRunning = false
        var subUrl: String? = null
        var glo = false
        var newUuid: String? = null

        /** The main screen while it exists; the profile page starts and reselects through it. */
        var current: YMMainActivity? = null

        /**
         * Hosts seen in the VPN log, waiting for upload. One set and one timer serve both main
         * screens.
         */
        val hosts: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
        private var uploadTimer: Timer? = null
        var uploadPeriod = 60_000L
        private const val MAX_HOSTS = 50

        fun bindRemote(context: Context) {
            if (profileBinder == null) {
                profileBinder = ProfileManager(context.applicationContext)
            }
            if (clashBinder == null) {
                clashBinder = ClashManager(context.applicationContext).wrap() as IClashManager
            }
        }

        @Synchronized
        fun startUploadTimer(vm: MainAtyVM) {
            if (uploadTimer != null) {
                return
            }
            val timer = TimerProvider.INSTANCE.invoke()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    uploadHosts(vm)
                }
            }, uploadPeriod, uploadPeriod)
            uploadTimer = timer
        }

        @Synchronized
        fun stopUploadTimer() {
            uploadTimer?.cancel()
            uploadTimer = null
        }

        fun uploadHosts(vm: MainAtyVM) {
            val list: List<String>
            synchronized(hosts) {
                if (hosts.isEmpty()) {
                    return
                }
                list = ArrayList(hosts)
                hosts.clear()
            }
            vm.uploadHosts(list)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_act)
        current = this
        bindRemote(this)
        mainAtyVM = ViewModelProvider(this).get(MainAtyVM::class.java)
        observe(this, mainAtyVM)
        nodeChangeVm = ViewModelProvider(
            (application as MainApplication).processViewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ).get(NodeChangeViewModel::class.java)
        // 节点页面换了节点后，连接中时重新选中
        nodeChangeVm.nodeChangeStage.observe(this, FunctionObserver { checkGlo() })

        glo = MMKV.defaultMMKV().decodeBool("global_model", false)
        initViews()
        registerClashReceiver()
        if (clashRunning) {
            // Recreated while connected (e.g. rotation): onDestroy stopped the host collection.
            ShowConnectedUi(this)
            collectHosts()
        }
        // Without a stored subscription address the profiles are reset and built again from the
        // backend's address.
        val storedSubUrl = MMKV.defaultMMKV().decodeString("PROFILE_SUB_URL", "")
        if (!TextUtils.isEmpty(storedSubUrl)) {
            subUrl = storedSubUrl
            updateProfile(false)
        } else {
            subUrl = MMKV.defaultMMKV().decodeString("userCommand", "")
            updateProfile(true)
        }
        mainAtyVM.appCheck()
        mainAtyVM.getNotice()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (current === this) {
            current = null
        }
        clashReceiver?.let { unregisterReceiver(it) }
        stopUploadTimer()
        clashBinder?.unsubscribeLogcat()
    }

    private fun initViews() {
        IVInLinkIng = findViewById(R.id.IVInLinkIng)
        TVInLinkIng = findViewById(R.id.TVInLinkIng)
        ClickToDisconnect = findViewById(R.id.ClickToDisconnect)
        InTheLink = findViewById(R.id.InTheLink)
        ClickTheLink = findViewById(R.id.ClickTheLink)
        clickOnLink = findViewById(R.id.clickOnLink)
        clickOnLink.setOnClickListener { onLinkClick(it) }
        ClickToDisconnect.setOnClickListener { onDisconnectClick(it) }
        findViewById<View>(R.id.tv_mine).setOnClickListener { openPersonal(it) }
    }

    private fun openPersonal(view: View) {
        val intent = Intent(this, PersonalInterface::class.java)
        intent.putExtra("ExpirationDate", PersonalInterface.expireDateText(this))
        startActivity(intent)
    }

    private fun onLinkClick(view: View) {
        if (clashRunning) {
            return
        }
        startClash()
    }

    private fun onDisconnectClick(view: View) {
        clashRunning = false
        stopUploadTimer()
        stopClashService()
        showIdleUi()
    }

    private fun showIdleUi() {
        IVInLinkIng.hide()
        IVInLinkIng.visibility = View.GONE
        TVInLinkIng.visibility = View.GONE
        ClickToDisconnect.visibility = View.GONE
        InTheLink.visibility = View.GONE
        ClickTheLink.text = resources.getString(R.string.ClickOnTheLink)
        clickOnLink.setBackgroundResource(R.drawable.home_link_bg)
    }

    /**
     * A missing or non-positive "vpn_valid_period" counts as expired; otherwise it must be at or
     * after now.
     */
    private fun isVpnExpired(): Boolean {
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (validPeriod > 0) {
            Log.d("validPeriod==>$validPeriod, nowTime==>${System.currentTimeMillis()}")
            if (validPeriod >= System.currentTimeMillis()) return false
        }
        return true
    }

    fun startClash() {
        if (isVpnExpired()) {
            RxToast.info(resources.getString(R.string.AccountExpired))
            return
        }
        ShowConnectingUi(this)
        launch {
            // A non-null intent asks for the VPN permission first; the service starts once it is
            // granted. The connected views follow the ACTION_CLASH_STARTED broadcast.
            val intent = startClashService()
            if (intent != null) {
                val result = requestVpnPermission(intent) as? ActivityResult
                if (result?.resultCode != RESULT_OK) {
                    showIdleUi()
                    return@launch
                }
                startClashService()
            }
        }
    }

    private suspend fun requestVpnPermission(intent: Intent): Any? {
        val key = tag + requestCounter.getAndIncrement()
        @Suppress("UNCHECKED_CAST")
        val contract =
            ActivityResultContracts.StartActivityForResult() as ActivityResultContract<Any?, Any?>
        val lifecycle = ActivityResultLifecycle()
        return lifecycle.use { _, onLaunched ->
            RegisterActivityResultLauncher(this, key, contract, intent, lifecycle, onLaunched)
        }
    }

    /**
     * Global mode selects the GLOBAL group (getNodes); rule mode reapplies the saved node. Both
     * act only while Clash runs.
     */
    fun checkGlo() {
        launch(Dispatchers.IO) {
            RestoreSelectedNode(this@YMMainActivity, glo)
        }
    }

    suspend fun getNodes() {
        val selected_name = Ref.ObjectRef<String>()
        selected_name.element = MMKV.defaultMMKV().decodeString("node_select_name_key", "") ?: ""
        // Without a saved choice the first node of the fetched list is used.
        if (TextUtils.isEmpty(selected_name.element)) {
            val nodes = serStore.nodes
            if (TextUtils.isEmpty(nodes)) {
                return
            }
            val nodeArray = JsonParser.parseString(nodes).asJsonArray
            if (nodeArray.size() == 0) {
                return
            }
            selected_name.element =
                Gson().fromJson(nodeArray.get(0).asString, ClashNodebBean::class.java).name
        }
        SelectGlobalProxy(selected_name)
    }

    private fun registerClashReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intents.ACTION_CLASH_STARTED)
        intentFilter.addAction(Intents.ACTION_CLASH_STOPPED)
        clashReceiver = ClashReceiver()
        ContextCompat.registerReceiver(
            this,
            clashReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    inner class ClashReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            android.util.Log.i(tag, "action==>" + intent?.action)
            if (intent?.action == Intents.ACTION_CLASH_STARTED) {
                clashRunning = true
                // Selecting the GLOBAL group takes a few seconds, so global mode keeps the
                // connecting views a little longer.
                if (glo) {
                    launch { ConnectionDelayTask(this@YMMainActivity).run() }
                } else {
                    ShowConnectedUi(this@YMMainActivity)
                }
                checkGlo()
                collectHosts()
            } else if (intent?.action == Intents.ACTION_CLASH_STOPPED) {
                clashRunning = false
                stopUploadTimer()
                clashBinder?.unsubscribeLogcat()
                showIdleUi()
            }
        }
    }

    /** Collects the hosts in the VPN log and uploads them on the timer. */
    private fun collectHosts() {
        startUploadTimer()
        launch(Dispatchers.IO) {
            clashBinder?.subscribeLogcat(LogObserver(this@YMMainActivity))
        }
    }

    fun addOrSendHost(host: String) {
        hosts.add(host)
        if (hosts.size >= MAX_HOSTS) {
            uploadHosts(mainAtyVM)
        }
    }

    fun startUploadTimer() {
        Companion.startUploadTimer(mainAtyVM)
    }

    fun stopUploadTimer() {
        Companion.stopUploadTimer()
    }

    fun updateProfile(isDelete: Boolean) {
        launch(Dispatchers.IO) {
            val profileBinder = YMMainActivity.profileBinder ?: return@launch
            val url = subUrl
            if (url.isNullOrEmpty()) {
                Log.d("updateProfile subUrl isEmpty")
                return@launch
            }
            try {
                if (isDelete) {
                    DeleteAllProfiles()
                    MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
                }
                val name = Conf.getClashConfName(applicationContext)
                var pro = profileBinder.queryAll().firstOrNull { it.name == name }
                if (pro == null) {
                    pro = profileBinder.queryByUUID(profileBinder.create(Profile.Type.Url, name))
                        ?: return@launch
                }
                profileBinder.setActive(pro)
                newUuid = pro.uuid.toString()
                if (pro.source != url) {
                    // 1800000 ms is a 30-minute update interval.
                    profileBinder.patch(pro.uuid, pro.name, url, 1800000)
                }
                // The fetch reports progress 100 once the profile is in; anything less is a
                // failed fetch.
                var fetched = false
                profileBinder.commit(pro.uuid, IFetchObserver { status ->
                    Log.d("updateProfile status==>" + status.progress)
                    if (status.progress >= 100) fetched = true
                })
                if (!fetched) {
                    showDomainList()
                    return@launch
                }
                MMKV.defaultMMKV().encode("PROFILE_SUB_URL", url)
                withContext(Dispatchers.Main) {
                    dialogDoMainChoose?.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // 订阅获取失败，尝试切换其他地址
                showDomainList()
            }
        }
    }

    private fun showDomainList() {
        SplashHelper(mainAtyVM).getHostWithFallback { showDialog ->
            launch(Dispatchers.Main) {
                DomainListDialogTask(showDialog, this@YMMainActivity).run()
            }
        }
    }

    // 将订阅地址的主机替换为新的主机并保存
    fun replaceSubUrlHost(originalUrl: String, newHost: String) {
        if (newHost.isEmpty()) {
            return
        }
        subUrl = Regex("https://[^/]+/").replace(originalUrl, "$newHost/")
        MMKV.defaultMMKV().encode("PROFILE_SUB_URL", subUrl)
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.App_VERION_CHECK -> {
                val appVersionCheckRsp = httpStatus.rsp as AppVersionCheckRsp
                Log.i("App_VERION_CHECK ==>$appVersionCheckRsp")
                if (appVersionCheckRsp.code == 200) {
                    appVersionCheckRsp.data?.let {
                        if ((it.isForce || it.isUpgrade) && !TextUtils.isEmpty(it.versionPath)) {
                            showVersionDialog(it.versionPath!!, it.illustrate, it.isForce)
                        }
                    }
                }
            }

            HttpReqType.NOTICE -> {
                val data = httpStatus.rsp as? PhDownloadUrlData ?: return
                showNotice(data)
            }

            else -> {}
        }
    }

    private fun showVersionDialog(url: String, illustrate: String?, isForce: Boolean) {
        var tipsString = illustrate
        if (TextUtils.isEmpty(tipsString)) {
            tipsString = resources.getString(R.string.NewVersion)
        }
        val downloadFinished = Ref.BooleanRef()
        val downloadedPath = Ref.ObjectRef<String>()
        downloadedPath.element = ""
        val downloading = Ref.BooleanRef()
        DialogAppVersion(
            this,
            tipsString!!,
            isForce,
            DownloadDialogClickListener(downloadFinished, this, downloadedPath, downloading, url)
        ).show()
    }

    /**
     * Shown only when the notice differs from the one already read.
     */
    private fun showNotice(data: PhDownloadUrlData) {
        val notice = data.notice
        if (TextUtils.isEmpty(notice) || notice == MMKV.defaultMMKV().decodeString("have_read", "")) {
            return
        }
        val dialog = DialogNotice(this, notice!!, data.downloadUrl ?: "")
        dialog.setOnReadClickListener(NoticeReadClickListener(data, dialog))
        dialog.show()
    }

    fun installApk(filePath: String) = SplashActivity.installApk(this, filePath)
}
