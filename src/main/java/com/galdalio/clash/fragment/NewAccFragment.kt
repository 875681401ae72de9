/*
 * Drives the acceleration screen. It shows the chosen node, the proxy mode and the account expiry,
 * and it starts or stops the proxy service. A start, whether from a click or a returned activity
 * result, goes through startClash: it makes sure a profile is active, launches the service intent
 * for a result, and then reports startup to the ViewModel. A successful startup response starts
 * ConnectionService, whose resultReceiver callbacks send status updates with the stored connectId.
 * Broadcasts caught by ClashReceiver set the shared clashRunning and isGlo flags in the companion.
 * checkGlobalMode then patches the session override and selector through
 * NewMainActivity.clashBinder, using the node name stored in MMKV.
 */
package com.galdalio.clash.fragment

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.TunnelState
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.ChangeNodeActivity
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.act.ProxyModeActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.service.ConnectionService
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.view.dialog.RxDialogSureCancel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response

/**
 * 加速页面
 */
class NewAccFragment : BaseFragment(), CoroutineScope, View.OnClickListener {
    /**
     * Created in onActivityCreated. The HTTP status calls, stateChanged(Clash_Started) and
     * getNodes all go through it, so none of them may run before that point.
     */
    lateinit var accelerateViewModel: AccelerateViewModel
    /**
     * stateChanged and ClashReceiver check isInitialized before they show or cancel this dialog.
     */
    lateinit var rxDialogShapeLoading: RxDialogShapeLoading
    /**
     * Its selected state shows whether the proxy is running. stateChanged and ClashReceiver toggle
     * it, and setupViews binds it like the other views here.
     */
    lateinit var accelerateIv: ImageView
    lateinit var tvProxyModel: TextView
    lateinit var tvEndTime: TextView
    lateinit var ivProxyMode: ImageView
    lateinit var nodeNameTv: TextView
    lateinit var countryIv: ImageView
    private var accelerating = false
    /**
     * Holds the registered instance so onDestroy can unregister exactly that receiver.
     */
    private var clashReceiver: BroadcastReceiver? = null

    /**
     * Filled by the getSubscriptionNodes callback. Only its first entry's name is used, as the
     * GLOBAL selector target.
     */
    var proList: List<ClashNodebBean>? = null
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * The scope runs on Dispatchers.IO, so a bare launch in this class runs off the main thread.
     * That is why showNodeName switches to Main before it touches views.
     */
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    /**
     * Picks the flag from the first keyword in this chain that the name contains, so the order
     * decides ties. A name holding both the 日本 and 美国 keywords gets flag_japan, because 日本 is
     * tested first. The first two keywords both map to flag_china. A name with none of the
     * keywords falls back to ic_s_location.
     */
    private fun showNodeName(nodeName: String) {
        launch(Dispatchers.Main) {
            nodeNameTv.text = nodeName
            if (nodeName.contains("中国", true)) {
                countryIv.setImageResource(R.drawable.flag_china)
            } else if (nodeName.contains("香港", true)) {
                countryIv.setImageResource(R.drawable.flag_china)
            } else if (nodeName.contains("日本", true)) {
                countryIv.setImageResource(R.drawable.flag_japan)
            } else if (nodeName.contains("韩国", true)) {
                countryIv.setImageResource(R.drawable.flag_korea)
            } else if (nodeName.contains("美国", true)) {
                countryIv.setImageResource(R.drawable.flag_usa)
            } else if (nodeName.contains("德国", true)) {
                countryIv.setImageResource(R.drawable.flag_germany)
            } else if (nodeName.contains("法国", true)) {
                countryIv.setImageResource(R.drawable.flag_france)
            } else if (nodeName.contains("俄罗斯", true)) {
                countryIv.setImageResource(R.drawable.flag_russia)
            } else if (nodeName.contains("新加坡", true)) {
                countryIv.setImageResource(R.drawable.flag_singapore)
            } else if (nodeName.contains("英国", true)) {
                countryIv.setImageResource(R.drawable.flag_uk)
            } else if (nodeName.contains("澳大利亚", true)) {
                countryIv.setImageResource(R.drawable.flag_australia)
            } else if (nodeName.contains("印度", true)) {
                countryIv.setImageResource(R.drawable.flag_india)
            } else if (nodeName.contains("加拿大", true)) {
                countryIv.setImageResource(R.drawable.flag_canada)
            } else {
                countryIv.setImageResource(R.drawable.ic_s_location)
            }
        }
    }

    /**
     * These values are static, so every instance of the fragment shares them. ClashReceiver is the
     * only code here that writes clashRunning, and many paths read it.
     */
    companion object {
        //Fragment requestCode
        const val REQUEST_CONNECT = 1
        /**
         * Request codes that onActivityResult compares to pick a branch.
         */
        const val CHECK_NODE_REQUEST_CODE = 2
        const val CHECK_NODE_RESULT_CODE = 3
        const val Proxy_Mode_REQUEST_CODE = 4

        //clash_state
        const val Clash_Started: Int = 11
        const val Clash_Starting: Int = 22
        const val Clash_Stop: Int = 33

        //Node
        var currNodeJsonA: String? = null

        //Mode
        var isGlo = false

        /**
         * Set true on ACTION_CLASH_STARTED and false on ACTION_CLASH_STOPPED. startClash and
         * stopClash do not change it themselves.
         */
        var clashRunning = false
    }

    /**
     * Keeps the title bar but hides its back, more and title views. It then inflates the page and
     * binds every view before the view is added to the container.
     */
    override fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreTv: TextView,
        titleTv: TextView,
        container: FrameLayout
    ) {
        titleBarRl.visibility = View.VISIBLE
        backIv.visibility = View.INVISIBLE
        moreTv.visibility = View.INVISIBLE
        titleTv.visibility = View.INVISIBLE
        val view: View = View.inflate(activity, R.layout.fragment_accelerate, null)
        setupViews(view)
        container.addView(view)
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {

    }

    /**
     * Failures are only logged, so connectId and the service stay as they were.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Failure " + httpStatus.msg)
            }

            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Failure " + httpStatus.msg)
            }

            else -> {

            }
        }
    }

    /**
     * -1 means the server has returned no connection id yet. resultReceiver and the stop
     * confirmation call the ViewModel only once this holds a real id.
     */
    private var connectId: Int = -1
    /**
     * A startup response carrying an id stores that id and starts ConnectionService. A stop
     * response stops the service. Other request types are ignored.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Success " + httpStatus.rsp)
                val startupStatus: AppStartupStatus = (httpStatus.rsp as AppStartupStatus)

                val data = startupStatus.data
                val id = data?.id
                // If data or id is missing, connectId is not updated and the service is not
                // started.
                if (data != null && id != null) {
                    connectId = id
                    val serviceIntent = Intent(requireContext(), ConnectionService::class.java)
                    // Passes the ResultReceiver in the intent so the service can send results back
                    // to this fragment.
                    serviceIntent.putExtra("receiver", resultReceiver)

                    requireContext().startService(serviceIntent)
                }
            }

            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Success " + httpStatus.rsp)
                val serviceIntent = Intent(requireContext(), ConnectionService::class.java)
                requireContext().stopService(serviceIntent)
            }

            else -> {}
        }
    }

    // 创建 ResultReceiver 实例
    private val resultReceiver = object : ResultReceiver(null) {
        // The "data" string is only logged. Each result the service sends calls appUpStatus once
        // connectId holds a real id. Before that, results are dropped.
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // 处理从服务接收到的结果
            val pingToIp: String? = resultData.getString("data")
            Log.d("ping to from Service: $pingToIp")
            if (connectId != -1) {
                Log.d("activity  connectId: $connectId")
                accelerateViewModel.appUpStatus(connectId)
            }
        }
    }


    fun initObservers() {
    }

    /**
     * Builds the ViewModel before registering the receiver, because receiver actions lead to
     * checkGlobalMode and getNodes, which use accelerateViewModel.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d("onActivityCreated")
        accelerateViewModel = ViewModelProvider(this)[AccelerateViewModel::class.java]
        observe(this, accelerateViewModel)
        registerClashReceiver()
        initObservers()
        MMKV.defaultMMKV().decodeString("token")
    }

    /**
     * REQUEST_CONNECT starts the proxy on RESULT_OK unless it is already running, and otherwise
     * cancels the loading dialog. CHECK_NODE_REQUEST_CODE applies a returned node.
     * Proxy_Mode_REQUEST_CODE only reapplies the mode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("onActivityResult ==>>>  requestCode:$requestCode  resultCode:$resultCode")
        if (requestCode == REQUEST_CONNECT) {
            //当前液面处于连接状态
            if (resultCode == RESULT_OK) {
                //说明已连接
                if (clashRunning) {
                    Log.d("clashRunning $clashRunning")
                } else {
                    startClash()
                }
            } else {
                //没有连接成功
                rxDialogShapeLoading.cancel()
            }
        } else if (requestCode == CHECK_NODE_REQUEST_CODE) {
            // These extras come from ChangeNodeActivity. A missing node name, for example when
            // data is null, skips the whole branch.
            val nodeName = data?.extras?.getString("select_node_name")
            val isRunning = data?.extras?.getBoolean("vpn_is_runing")
            Log.d("onActivityResult ==>>>  Node:$nodeName")
            if (nodeName != null) {
                showNodeName(nodeName)
                if (clashRunning) {
                    Log.d("clashRunning $clashRunning")
                } else {
                    startClash()
                }
                // Reapplies the Rule or Global override so the newly picked node is patched into
                // the selector. This only acts if the proxy is already running.
                checkGlobalMode()
                if (isRunning == true) {
                    if(!clashRunning){
                        startClash()
                    }
                }
            }
        } else if (requestCode == Proxy_Mode_REQUEST_CODE) {
            checkGlobalMode()
        }
    }

    /**
     * Redraws the button state from the shared flag without a toast. The Clash_Started path also
     * reports startup to the ViewModel on every resume while running.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            Log.d("clashRunning==>$clashRunning")
            if (clashRunning) {
                stateChanged(Clash_Started, false)
            } else {
                stateChanged(Clash_Stop, false)
            }
        }
    }

    /**
     * Node selection is blocked when the account has expired. When NewMainActivity.newUuid is set,
     * the current profile uuid and running flag go to ChangeNodeActivity. The accelerate button
     * asks for confirmation before stopping, and starts directly when not running.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rl_check_node -> {
                if (isAccountExpired()) {
                    if (isAdded) {
                        RxToast.info(requireActivity().resources.getString(R.string.AccountExpired))
                    }
                    return
                }
                val intent: Intent = Intent(CommonUtils.getApp(), ChangeNodeActivity::class.java)
                if (!NewMainActivity.newUuid.isNullOrEmpty()) {
                    intent.putExtra("current_node", NewMainActivity.newUuid)
                    intent.putExtra("vpn_is_runing", clashRunning)
                }
                startActivityForResult(intent, CHECK_NODE_REQUEST_CODE)
            }

            R.id.iv_accelerate -> {
                if (clashRunning) {
                    val rxDialogSureCancel = RxDialogSureCancel(activity)
                    if (isAdded) {
                        rxDialogSureCancel.setContent(requireActivity().resources.getString(R.string.StopAccelerating))
                    }
                    rxDialogSureCancel.setCancelListener {
                        rxDialogSureCancel.cancel()
                    }
                    // Confirming stops the upload timer and the service, then reports the stop to
                    // the server only if a connection id is known.
                    rxDialogSureCancel.setSureListener {
                        stopUploadTimer()
                        stopClash()
                        rxDialogSureCancel.cancel()
                        accelerating = false

                        Log.d("NewAccFragment  connectId：：：$connectId")
                        if (connectId != -1) {
                            accelerateViewModel.appStopStatus(connectId)
                        }
                    }
                    rxDialogSureCancel.show()
                } else {
                    startClash()
                }
            }
        }
    }


    /**
     * Runs on Main and registers a one-off launcher in the activity's result registry under a
     * unique key. It then suspends until the result callback resumes it with the ActivityResult.
     */
    private suspend fun startActivityForResultSuspend(
        contract: ActivityResultContract<Intent, ActivityResult>,
        input: Intent
    ): ActivityResult = withContext(Dispatchers.Main) {
        // getAndIncrement gives each call its own key, "0", "1" and so on, so two launches never
        // register under the same key.
        val key = requestCounter.getAndIncrement().toString()

        ActivityResultLifecycle().use { lifecycle, onLaunched ->
            suspendCoroutine { continuation ->
                val launcher = activity?.activityResultRegistry?.register(
                    key,
                    lifecycle,
                    contract
                ) { result ->
                    continuation.resume(result)
                }
                onLaunched()
                launcher?.launch(input)
            }
        }
    }

    private val requestCounter = AtomicInteger(0)
    /**
     * Does nothing when the account has expired. Otherwise it works on IO: if the profile binder
     * is null it returns silently. If no profile is active, it activates one before asking for the
     * service intent.
     */
    private fun startClash() {
        if (isAccountExpired()) {
            if (isAdded) {
                RxToast.info(resources.getString(R.string.AccountExpired))
            }
            return
        }
        launch {
            val binder = NewMainActivity.profileBinder ?: return@launch
            val query = binder.queryActive()
            if (query == null) {
                Log.d("startClash: 未选择")
                // Looks for the profile whose name equals Conf.getClashConfName and activates it.
                // It also records its uuid in NewMainActivity.newUuid and sets subed.
                val queryAll = binder.queryAll()
                var find = false
                for (profile in queryAll) {
                    if (profile.name == Conf.getClashConfName(context)) {
                        Log.d("new setactive name ${profile.name}")
                        binder.setActive(profile)
                        NewMainActivity.newUuid = profile.uuid.toString()
                        NewMainActivity.subed = true
                        find = true
                        break
                    }
                }
                // With no name match, every profile is activated in turn, so the last one wins.
                // With profiles A, B and C, C ends up active and newUuid holds C's uuid.
                if (!find) {
                    binder.queryAll().forEach {
                        binder.setActive(it)
                        NewMainActivity.newUuid = it.uuid.toString()
                        NewMainActivity.subed = true
                    }
                }
                // Waits 500 ms after activation before starting the service.
                delay(500)

            }
            // A non-null intent is launched for a result. On RESULT_OK the screen shows
            // connecting, the service is started again and startup is reported. A null intent
            // skips straight to reporting startup. Any exception stops the upload timer.
            val intent: Intent? = context?.startClashService()
            try {
                startUploadTimer()
                if (intent != null) {
                    val result = startActivityForResultSuspend(
                        ActivityResultContracts.StartActivityForResult(), intent
                    )
                    if (result.resultCode == RESULT_OK) {
                        stateChanged(Clash_Starting, true)
                        context?.startClashService()

                        //call app start
                        accelerateViewModel.appStartupStatus()
                    }
                } else {
                    //call app start
                    accelerateViewModel.appStartupStatus()
                }
            } catch (e: Exception) {
                stopUploadTimer()
                e.printStackTrace()
            }
        }
    }

    /**
     * Expects the host activity to be NewMainActivity: any other non-null host makes the cast
     * throw. A detached fragment does nothing.
     */
    private fun startUploadTimer() {
        if (activity != null) {
            (activity as NewMainActivity).startUploadTimer()
        }
    }

    private fun stopUploadTimer() {
        if (activity != null) {
            (activity as NewMainActivity).stopUploadTimer()
        }
    }

    /**
     * vpn_valid_period is compared with currentTimeMillis, so it is read as epoch milliseconds.
     * Zero, a missing key (decodeLong returns 0) or a negative value counts as expired. With a
     * value of 1000, a time of 1000 is still valid and 1001 is expired.
     */
    private fun isAccountExpired(): Boolean {
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (validPeriod > 0) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>$validPeriod, nowTime==>$nowTime")
            if (validPeriod >= nowTime)
                return false
        }
        return true
    }

    //检查以及设置是否是全局模式
    private fun checkGlobalMode() {
        // The mode comes from isGlo, which the ACTION_Glo_Mode broadcast sets. storedGlobal is
        // only logged. The icon and text update on the calling thread before the proxy work moves
        // to IO.
        val isGlobal = isGlo
        val storedGlobal = MMKV.defaultMMKV().decodeBool("global_model", false)
        Log.i("checkGlo isGlobal==>$isGlobal, storedGlobal==>$storedGlobal")
        updateProxyMode(isGlobal)

        launch(Dispatchers.IO) {
            if (isGlobal) {
                if (clashRunning) {
                    getNodes()
                }
            } else {
                // Rule mode does nothing unless the proxy is running, a proxy group exists and a
                // node name is stored. It waits 1 s, switches the session override to Rule, waits
                // 500 ms and then patches the selector.
                if (clashRunning) {
                    delay(1000)
                    val binder = NewMainActivity.clashBinder ?: return@launch
                    val names = binder.queryProxyGroupNames(false)
                    Log.i("checkGlo names==>$names")
                    if (names.isEmpty())
                        return@launch

                    val selectedName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
                    Log.i("selected_name ==>$selectedName")
                    if (selectedName.isNullOrEmpty())
                        return@launch

                    val slot = Clash.OverrideSlot.Session
                    val session = binder.queryOverride(slot)
                    session.mode = TunnelState.Mode.Rule
                    binder.patchOverride(slot, session)
                    delay(500)
                    // Targets the first group unless that group is "GLOBAL" and a second group
                    // exists. ["GLOBAL","Proxy"] gives "Proxy", ["GLOBAL"] gives "GLOBAL" and
                    // ["Auto","GLOBAL"] gives "Auto".
                    val first = names[0]
                    var changeGroupName: String = first
                    if (names.size >= 2 && "GLOBAL" == first) {
                        changeGroupName = names[1]
                    }

                    binder.patchSelector(
                        changeGroupName,
                        selectedName
                    )
                }
            }
        }
    }

    /**
     * Uses the stored node name, or else the first subscription node fetched from
     * NewMainActivity.subUrl. With no stored name and a null subUrl, nothing happens. Both paths
     * set Global mode, then poll for "GLOBAL" as the first group before patching the GLOBAL
     * selector.
     */
    private suspend fun getNodes() {
        val selectedName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        Log.d("getNodes selected_name==>$selectedName")
        if (selectedName.isNullOrEmpty()) {
            // get node
            NewMainActivity.subUrl?.let {
                accelerateViewModel.getSubscriptionNodes(
                    it,
                    object : AsyncCallBackListener {
                        override fun suc(obj: Any?) {
                            // The callback result is cast straight to the node list. err and faild
                            // have empty bodies, so a failed fetch changes nothing.
                            proList = obj as MutableList<ClashNodebBean>
                            if (proList != null) {
                                val firstNode = proList?.firstOrNull()?.name
                                if (!firstNode.isNullOrEmpty()) {
                                    // The callback is not a coroutine, so the binder work is
                                    // launched again on IO.
                                    launch(Dispatchers.IO) {
                                        val binder = NewMainActivity.clashBinder ?: return@launch
                                        val slot = Clash.OverrideSlot.Session
                                        val session = binder.queryOverride(slot)
                                        session.mode = TunnelState.Mode.Global
                                        binder.patchOverride(slot, session)
                                        var repeat = 0
                                        delay(3000)
                                        // repeat runs from 0 to 3, giving at most four checks one
                                        // second apart after the 3 s wait, about 7 s in the worst
                                        // case. The selector is patched even if "GLOBAL" never
                                        // appears first.
                                        while (repeat <= 3) {
                                            val queryProxyGroupNames =
                                                binder.queryProxyGroupNames(false)
                                            if (queryProxyGroupNames.isNotEmpty() && queryProxyGroupNames[0] == "GLOBAL") {
                                                Log.d("repeat end")
                                                break
                                            }
                                            Log.d("repeat agent")
                                            delay(1000)
                                            repeat++
                                        }

                                        binder.patchSelector("GLOBAL", firstNode)
                                    }
                                }
                            }
                        }

                        override fun err(msg: String, e: Exception?) {

                        }

                        override fun faild(response: Response) {
                        }

                    })
            }
        } else {
            val binder = NewMainActivity.clashBinder ?: return
            val slot = Clash.OverrideSlot.Session
            val session = binder.queryOverride(slot)
            session.mode = TunnelState.Mode.Global
            binder.patchOverride(slot, session)
            var repeat = 0
            delay(3000)
            // Same bounded poll as the subscription branch: at most four checks, and the stored
            // name is patched in either way.
            while (repeat <= 3) {
                val queryProxyGroupNames = binder.queryProxyGroupNames(false)
                if (queryProxyGroupNames.isNotEmpty() && queryProxyGroupNames[0] == "GLOBAL") {
                    Log.d("repeat end")
                    break
                }
                Log.d("repeat agent")
                delay(1000)
                repeat++
            }
            binder.patchSelector("GLOBAL", selectedName)
        }
    }

    /**
     * Shows "--" when expired and detached. "English" in languageInfo, or no stored language on an
     * "en" device locale, gives a month/day/year pattern in the English locale. Any other case
     * gives the year-first pattern in the default locale.
     */
    @SuppressLint("SimpleDateFormat")
    fun setExpireDate() {
        if (isAccountExpired()) {
            tvEndTime.text =
                if (isAdded) resources.getString(R.string.AccountExpired) else "--"
        } else {
            val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
            val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "")
            val sdf = if (!languageInfo.isNullOrEmpty()) {
                if (languageInfo == "English") {
                    SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                } else {
                    SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                }
            } else {
                if (resources.configuration.locale.language == "en") {
                    SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                } else {
                    SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                }
            }
            // The epoch-millisecond Long is passed straight to format, which accepts a Number. The
            // default time zone applies.
            tvEndTime.text = sdf.format(validPeriod)
        }
    }

    /**
     * Updates only the UI and the startup report. Integers other than the three state constants
     * are ignored, and clashRunning is never changed here.
     */
    fun stateChanged(state: Int, isShowToast: Boolean) {
        Logger.i("!!!!!!!!!!:$state")
        when (state) {
            Clash_Starting -> {
                // Shows the connecting dialog only when it is not already on screen, so repeated
                // Starting calls do not stack it.
                if (::rxDialogShapeLoading.isInitialized && !rxDialogShapeLoading.isShowing) {
                    if (isAdded) {
                        rxDialogShapeLoading.setMessage(resources.getString(R.string.ConnectingInProgress))
                    }
                    rxDialogShapeLoading.show()
                }
            }

            Clash_Started -> {
                if (::rxDialogShapeLoading.isInitialized) {
                    rxDialogShapeLoading.cancel()
                }
                accelerateIv.isSelected = true
                if (isShowToast) {
                    if (isAdded) {
                        RxToast.success(resources.getString(R.string.AccelerateSuccess))
                    }
                }

                //call app start
                accelerateViewModel.appStartupStatus()
            }

            Clash_Stop -> {
                if (::rxDialogShapeLoading.isInitialized) {
                    rxDialogShapeLoading.cancel()
                }
                accelerateIv.isSelected = false
            }
        }
    }

    /**
     * The visible state changes later, when the ACTION_CLASH_STOPPED broadcast reaches
     * ClashReceiver.
     */
    fun stopClash() {
        context?.stopClashService()
    }

    private fun updateProxyMode(isGlobal: Boolean) {
        if (isGlobal) {
            ivProxyMode.setImageResource(R.drawable.ic_s_global)
            if (isAdded) {
                tvProxyModel.text = resources.getString(R.string.GlobalMode)
            }
        } else {
            ivProxyMode.setImageResource(R.drawable.smart)
            if (isAdded) {
                tvProxyModel.text = resources.getString(R.string.IntelligentMode)
            }
        }
    }

    /**
     * Binds the views and wires the click handlers. It restores the stored node name and expiry
     * date. The initial mode comes from NewMainActivity.newMainActGlo, not from isGlo.
     */
    fun setupViews(view: View) {
        val checkNodeRl: RelativeLayout = view.findViewById(R.id.rl_check_node)
        nodeNameTv = view.findViewById(R.id.tv_node)
        countryIv = view.findViewById(R.id.iv_country)
        tvEndTime = view.findViewById(R.id.tv_end_time)
        checkNodeRl.setOnClickListener(this)
        accelerateIv = view.findViewById(R.id.iv_accelerate)
        accelerateIv.setOnClickListener(this)

        tvProxyModel = view.findViewById(R.id.tv_proxy_model)
        ivProxyMode = view.findViewById(R.id.iv_proxy_mode)
        view.findViewById<View>(R.id.ll_proxy_mode).setOnClickListener {
            val intent = Intent(activity, ProxyModeActivity::class.java)
            startActivityForResult(intent, Proxy_Mode_REQUEST_CODE)
        }

        val selected = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        if (!selected.isNullOrEmpty()) {
            showNodeName(selected)
        }
        view.findViewById<Button>(R.id.recharge_but).setOnClickListener {
            goRecharge()
        }

        view.findViewById<Button>(R.id.backupRecharge).setOnClickListener {
            goBackupRecharge()
        }

        view.findViewById<ImageView>(R.id.refresh_expire_iv)
            .setOnClickListener {
                goCheckLogin()
            }

        setExpireDate()
        updateProxyMode(NewMainActivity.newMainActGlo)
    }


    /**
     * STARTED sets clashRunning, shows a success toast and reapplies the mode. STOPPED clears the
     * flag and stops the upload timer. REQUEST_STOP shows the disconnecting dialog. Glo_Mode only
     * stores isGlo for the next checkGlobalMode. Any other action, including
     * ACTION_OVERRIDE_CHANGED from the filter, only reaches the log line.
     */
    inner class ClashReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i("action==>" + intent?.action)
            if (intent?.action == Intents.ACTION_CLASH_STARTED) {
                if (this@NewAccFragment::rxDialogShapeLoading.isInitialized) {
                    rxDialogShapeLoading.cancel()
                }
                accelerateIv.isSelected = true
                clashRunning = true
                if (isAdded) {
                    RxToast.success(resources.getString(R.string.AccelerateSuccess))
                }
                checkGlobalMode()

            } else if (intent?.action == Intents.ACTION_CLASH_STOPPED) {
                if (this@NewAccFragment::rxDialogShapeLoading.isInitialized) {
                    rxDialogShapeLoading.cancel()
                }
                accelerateIv.isSelected = false
                clashRunning = false
                stopUploadTimer()

            } else if (intent?.action == Intents.ACTION_CLASH_REQUEST_STOP) {
                Log.d("ACTION_CLASH_REQUEST_STOP")
                if (this@NewAccFragment::rxDialogShapeLoading.isInitialized && !rxDialogShapeLoading.isShowing) {
                    if (isAdded) {
                        rxDialogShapeLoading.setMessage(resources.getString(R.string.Disconnecting))
                    }
                    rxDialogShapeLoading.show()
                }
            } else if (intent?.action == Intents.ACTION_Glo_Mode) {
                val mode = intent.getBooleanExtra("mode", false)
                Log.d("ACTION_Glo_Mode mode==>$mode")
                isGlo = mode
            }
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The instance is saved in
     * clashReceiver as it is registered.
     */
    private fun registerClashReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intents.ACTION_CLASH_STARTED)
        intentFilter.addAction(Intents.ACTION_CLASH_STOPPED)
        intentFilter.addAction(Intents.ACTION_CLASH_REQUEST_STOP)
        intentFilter.addAction(Intents.ACTION_Glo_Mode)
        intentFilter.addAction(Intents.ACTION_OVERRIDE_CHANGED)
        ContextCompat.registerReceiver(
            requireContext(),
            ClashReceiver().also { clashReceiver = it },
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

    }

    /**
     * Undoes the registration made in onActivityCreated and clears the reference so it is not
     * unregistered twice.
     */
    override fun onDestroy() {
        super.onDestroy()
        clashReceiver?.let { requireContext().unregisterReceiver(it) }
        clashReceiver = null
    }

    /**
     * These helpers pass the click to the host NewMainActivity and do nothing while the fragment
     * is detached.
     */
    private fun goRecharge() {
        if (activity != null)
            (activity as NewMainActivity).goRechargeWeb()
    }

    fun goCheckLogin() {
        if (activity != null)
            (activity as NewMainActivity).goCheckLogin()
    }

    fun goBackupRecharge() {
        if (activity != null)
            (activity as NewMainActivity).goBackupRechargeWeb()
    }
}
