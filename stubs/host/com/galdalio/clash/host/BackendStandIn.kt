// Stand-in for the maker's sign-in, billing and subscription API (a remote backend that can't be had).
// A small working replacement on OkHttp's MockWebServer, listening on loopback (R.string.bootstrap_hosts),
// answering every endpoint that com.galdalio.clash.net.http.HttpApi declares from the request, with
// real state: accounts, tokens, expiry, sign-in rewards, plans and orders, purchase records, status reports.
// Accounts start unpaid and expired and orders answer unpaid; only a test's own call (grantPaidExpiry,
// markOrderPaid) gives one a paid expiry.
package com.galdalio.clash.host

import com.cncat.vpn.service.Keys
import com.galdalio.clash.net.http.HttpApi
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * The backend for one device signature ([signature]: the upper-case hex SHA-256 of the signing
 * certificate the run installs). Key material comes from Keys.derive like the app's VPN service:
 * "rk"/"rkiv" for the encrypted register body, "ss1"/"ss2" for the login fields and the
 * check-login answer.
 */
class BackendStandIn(private val signature: String, val port: Int = 18731) {

    enum class VersionCheck { NONE, UPGRADE, FORCE }

    class Account(
        val phoneNumber: String,
        val password: String,
        val androidDevice: String?,
        val userId: String,
        val vpnToken: String,
        val isPerfect: Boolean,
        @Volatile var expiry: Long
    ) {
        @Volatile var phToken: String? = null
        @Volatile var paid = false
        @Volatile var lastSignDay: String? = null
        val expensesRecords: MutableList<JsonObject> = CopyOnWriteArrayList()

        val expired: Boolean get() = expiry <= System.currentTimeMillis()
    }

    class Plan(val id: Int, val days: Int, val price: String)

    /** An order for [plan]; [appLink] is the pay-app link its pay page's button opens. */
    class Order(val outTradeNo: String, val phoneNumber: String, val plan: Plan, val payType: String) {
        @Volatile var paid = false
        val appLink: String get() = if (payType == "1") "alipays://platformapi/startapp?outTradeNo=$outTradeNo" else "weixin://wap/pay?prepayid=$outTradeNo"
    }

    val origin: String get() = "http://127.0.0.1:$port"

    val server = MockWebServer()

    /** Every request, in arrival order. */
    val received: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())

    /** Accounts by phone (user) number. */
    val accounts: MutableMap<String, Account> = ConcurrentHashMap()

    /** Connection ids handed out by the startup report. */
    val startupReports: MutableList<Int> = CopyOnWriteArrayList()
    val stopReports: MutableList<Int> = CopyOnWriteArrayList()
    val upReports: MutableList<Int> = CopyOnWriteArrayList()

    /** What the plans endpoint sells. */
    val plans: List<Plan> = listOf(Plan(1, 30, "15.00"), Plan(2, 90, "40.00"), Plan(3, 365, "128.00"))

    /** Orders by outTradeNo. */
    val orders: MutableMap<String, Order> = ConcurrentHashMap()

    /** Hosts uploaded by the app's host log. */
    val uploadedHosts: MutableList<String> = CopyOnWriteArrayList()

    /** What the version check answers. */
    @Volatile var versionCheck = VersionCheck.NONE

    /** Whether the splash background exists. */
    @Volatile var splashImage = false

    /** When true, an encrypted register without captchaVerifyParam is refused with "403". */
    @Volatile var requireCaptcha = false

    /** ShowNode.data.countryFlag. */
    @Volatile var countryFlag = true

    @Volatile var noticeText = "欢迎使用，如有问题请联系在线客服。"

    /** Minutes a daily sign-in adds to an unexpired account. */
    @Volatile var signGiftMinutes = 30

    /** Origins answered by the host list endpoint. */
    val hostList: MutableList<String> = CopyOnWriteArrayList(listOf(origin))

    private val canned = ConcurrentHashMap<String, ConcurrentLinkedQueue<MockResponse>>()
    private val lock = Any()
    private val gson = Gson()
    private var nextNumber = 80000001L
    private var nextUserId = 100001
    private var nextConnectId = 1

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received.add(request)
                val path = pathOf(request)
                canned[path]?.poll()?.let { return it }
                return synchronized(lock) { route(path, request) }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() {
        server.shutdown()
    }

    /** A test's own call: the account gets a paid expiry until [untilMillis] and a purchase record. */
    fun grantPaidExpiry(phoneNumber: String, untilMillis: Long) {
        synchronized(lock) {
            val account = accounts[phoneNumber] ?: error("no account $phoneNumber")
            val now = System.currentTimeMillis()
            pay(account, 1, ((untilMillis - now + DAY - 1) / DAY).coerceAtLeast(1).toInt(), untilMillis, "T" + now + account.expensesRecords.size, null)
        }
    }

    /** A test's own call: the order is paid, its plan's days extend the account and a purchase record is added. */
    fun markOrderPaid(outTradeNo: String) {
        synchronized(lock) {
            val order = orders[outTradeNo] ?: error("no order $outTradeNo")
            if (order.paid) return
            order.paid = true
            val account = accounts.getValue(order.phoneNumber)
            val until = maxOf(account.expiry, System.currentTimeMillis()) + order.plan.days * DAY
            pay(account, order.payType.toInt(), order.plan.days, until, outTradeNo, order.plan.price)
        }
    }

    private fun pay(account: Account, payType: Int, days: Int, untilMillis: Long, orderNumber: String, actuallyPaid: String?) {
        account.expiry = untilMillis
        account.paid = true
        val record = obj(
            "payType" to payType, "rechargeDays" to days, "orderNumber" to orderNumber,
            "rechargeDate" to format(System.currentTimeMillis()), "rechargeValidity" to format(untilMillis),
            "actuallyPaid" to actuallyPaid
        )
        account.expensesRecords.add(record)
    }

    /** A test's canned answer for [path] (e.g. "api/user/login"), used once instead of the real one. */
    fun answerOnce(path: String, response: MockResponse) {
        canned.getOrPut(path.trimStart('/')) { ConcurrentLinkedQueue() }.add(response)
    }

    /** The requests received for [path] (without query). */
    fun requests(path: String): List<RecordedRequest> =
        synchronized(received) { received.filter { pathOf(it) == path.trimStart('/') } }

    fun accountByDevice(androidDevice: String): Account? = accounts.values.firstOrNull { it.androidDevice == androidDevice }

    fun subscriptionUrl(account: Account) = "$origin/sub/${account.vpnToken}"

    // ---------------------------------------------------------------------------------------------

    private fun route(path: String, request: RecordedRequest): MockResponse {
        val params = params(request)
        return when (path) {
            HttpApi.HOST_LIST_PATH -> json(JsonArray().also { a -> hostList.forEach { a.add(it) } })
            "api/app/splash" -> splash()
            "static/splash.png" -> MockResponse().setHeader("Content-Type", "image/png")
                .setBody(Buffer().write(Base64.getDecoder().decode(PNG_1X1)))
            "api/user/register" -> formRegister(params)
            "api/user/register/encrypted" -> encryptedRegister(request)
            "api/user/login" -> login(params)
            "api/user/check" -> checkLogin(params)
            "api/app/version" -> version(params)
            "download/app-release.apk" -> MockResponse()
                .setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(ByteArray(64 * 1024) { (it % 251).toByte() }))
            "api/user/sign" -> vipSign(params)
            "api/user/expenses" -> expenses(params)
            "api/node/select" -> selectNode(params)
            "api/app/notice" -> notice()
            "api/app/kefu" -> text("$origin/kefu/index.html?lang=zh")
            "kefu/index.html" -> html(KEFU_PAGE)
            "api/status/startup" -> startup(params)
            "api/status/stop" -> report(params, stopReports)
            "api/status/up" -> report(params, upReports)
            "api/app/hosts/upload" -> uploadHosts(params)
            "api/pay/plans" -> plans(params)
            "api/pay/order" -> order(params)
            "api/pay/status" -> payStatus(params)
            else -> when {
                path.startsWith("sub/") -> subscription(path.removePrefix("sub/"))
                path.startsWith("pay/page/") -> orders[path.removePrefix("pay/page/")]?.let { html(payPage(it)) }
                    ?: MockResponse().setResponseCode(404)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private fun splash(): MockResponse {
        val data = JsonObject()
        data.addProperty("exist", splashImage)
        if (splashImage) {
            data.addProperty("img", "$origin/static/splash.png")
        }
        return json(obj("code" to 200, "data" to data))
    }

    private fun formRegister(params: Map<String, List<String>>): MockResponse {
        val phone = params.first("phoneNumber")
        val password = params.first("password")
        if (phone.isNullOrEmpty() || password.isNullOrEmpty()) {
            return json(obj("code" to "400", "message" to "参数错误"))
        }
        accounts[phone]?.let {
            return json(obj("code" to "20062", "message" to "该账号已注册,请登录", "data" to obj("phoneNumber" to it.phoneNumber)))
        }
        if (password != params.first("checkPassword")) {
            return json(obj("code" to "20001", "message" to "两次输入的密码不一致"))
        }
        val account = newAccount(phone, password, null, isPerfect = true)
        return json(obj("code" to "200", "message" to "注册成功", "data" to obj("phoneNumber" to account.phoneNumber, "userId" to account.userId)))
    }

    private fun encryptedRegister(request: RecordedRequest): MockResponse {
        val fields = try {
            val hex = JsonParser.parseString(request.body.clone().readUtf8()).asJsonObject.get("data").asString
            JsonParser.parseString(aes(Cipher.DECRYPT_MODE, "rk", "rkiv", unhex(hex)).toString(Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            return json(obj("code" to "400", "message" to "数据解密失败"))
        }
        val device = fields.get("androidDevice")?.asString
        val password = fields.get("password")?.asString
        val captcha = fields.get("captchaVerifyParam")?.asString
        if (device.isNullOrEmpty() || password.isNullOrEmpty()) {
            return json(obj("code" to "400", "message" to "参数错误"))
        }
        if (requireCaptcha && captcha.isNullOrEmpty()) {
            return json(obj("code" to "403", "message" to "请完成人机验证"))
        }
        accountByDevice(device)?.let {
            return json(obj("code" to "20062", "message" to "该设备已注册,请登录", "data" to obj("phoneNumber" to it.phoneNumber)))
        }
        if (password != fields.get("checkPassword")?.asString) {
            return json(obj("code" to "20001", "message" to "两次输入的密码不一致"))
        }
        val account = newAccount((nextNumber++).toString(), password, device, isPerfect = false)
        return json(obj("code" to "10000", "message" to "注册成功", "data" to obj("phoneNumber" to account.phoneNumber, "userId" to account.userId)))
    }

    private fun newAccount(phone: String, password: String, device: String?, isPerfect: Boolean): Account {
        val account = Account(
            phone, password, device, (nextUserId++).toString(),
            UUID.randomUUID().toString().replace("-", ""), isPerfect,
            expiry = System.currentTimeMillis()
        )
        accounts[phone] = account
        return account
    }

    private fun login(params: Map<String, List<String>>): MockResponse {
        val phone: String
        val password: String
        try {
            phone = aes(Cipher.DECRYPT_MODE, "ss1", "ss2", unhex(params.first("phoneNumber")!!)).toString(Charsets.UTF_8)
            password = aes(Cipher.DECRYPT_MODE, "ss1", "ss2", unhex(params.first("password")!!)).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            return json(obj("code" to "1002", "message" to "参数错误"))
        }
        // A device-registered account also answers to its device id, the name the app logs in with
        // when the register answer names no number.
        val account = accounts[phone] ?: accountByDevice(phone)
        if (account == null || account.password != password) {
            return json(obj("code" to "1001", "message" to "账号或密码错误"))
        }
        account.phToken = UUID.randomUUID().toString().replace("-", "")
        return json(
            obj(
                "code" to "1000", "message" to "登录成功",
                "data" to obj("vpnToken" to account.vpnToken, "phToken" to account.phToken, "userId" to account.userId)
            )
        )
    }

    /** The account named by phoneNumber when phToken is its current login token. */
    private fun authorized(params: Map<String, List<String>>): Account? {
        val account = accounts[params.first("phoneNumber") ?: return null] ?: return null
        val token = params.first("phToken")
        return if (!token.isNullOrEmpty() && token == account.phToken) account else null
    }

    private fun checkLogin(params: Map<String, List<String>>): MockResponse {
        val account = authorized(params)
        val answer = if (account == null) {
            obj("code" to 401, "message" to "登录已失效,请重新登录")
        } else {
            obj(
                "code" to 0,
                "data" to obj(
                    "phoneNumber" to account.phoneNumber,
                    "userId" to account.userId,
                    "vpnExpireTime" to account.expiry,
                    "expired" to account.expired,
                    "isPerfect" to account.isPerfect,
                    "userCommand" to subscriptionUrl(account)
                )
            )
        }
        return text(hex(aes(Cipher.ENCRYPT_MODE, "ss1", "ss2", gson.toJson(answer).toByteArray(Charsets.UTF_8))))
    }

    private fun version(params: Map<String, List<String>>): MockResponse {
        val current = params.first("versionNo")?.toIntOrNull() ?: 0
        val data = JsonObject()
        val mode = versionCheck
        data.addProperty("isForce", mode == VersionCheck.FORCE)
        data.addProperty("isUpgrade", mode != VersionCheck.NONE)
        if (mode == VersionCheck.NONE) {
            data.addProperty("versionNo", current.toString())
        } else {
            data.addProperty("versionNo", (current + 1).toString())
            data.addProperty("versionPath", "$origin/download/app-release.apk")
            data.addProperty("illustrate", "新版本：修复已知问题，提升连接稳定性。")
        }
        return json(obj("code" to 200, "data" to data))
    }

    private fun vipSign(params: Map<String, List<String>>): MockResponse {
        val account = authorized(params) ?: return json(obj("code" to "401", "message" to "登录已失效"))
        if (account.expired) {
            return json(obj("code" to "1003", "message" to "会员已过期,无法签到"))
        }
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (today == account.lastSignDay) {
            return json(obj("code" to "1002", "message" to "今日已签到"))
        }
        account.lastSignDay = today
        account.expiry += signGiftMinutes * 60_000L
        return json(
            obj(
                "code" to "1000", "message" to "签到成功",
                "data" to obj("signGiftmins" to signGiftMinutes, "vpnExpireTime" to account.expiry)
            )
        )
    }

    private fun expenses(params: Map<String, List<String>>): MockResponse {
        val account = authorized(params) ?: return json(obj("code" to "401", "message" to "登录已失效"))
        val page = params.first("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val records = JsonArray()
        account.expensesRecords.reversed().drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { records.add(it) }
        return json(obj("code" to "1000", "data" to obj("page" to page, "expensesRecords" to records)))
    }

    private fun selectNode(params: Map<String, List<String>>): MockResponse {
        authorized(params) ?: return json(obj("code" to 401, "message" to "登录已失效"))
        return json(obj("code" to 200, "data" to obj("countryFlag" to countryFlag)))
    }

    private fun notice(): MockResponse =
        json(obj("notice" to noticeText, "downloadUrl" to "$origin/download/app-release.apk"))

    private fun startup(params: Map<String, List<String>>): MockResponse {
        authorized(params) ?: return json(obj("code" to 401, "message" to "登录已失效"))
        val id = nextConnectId++
        startupReports.add(id)
        return json(obj("code" to 200, "data" to obj("id" to id)))
    }

    private fun report(params: Map<String, List<String>>, into: MutableList<Int>): MockResponse {
        val id = params.first("id")?.toIntOrNull()
        if (authorized(params) == null || id == null || id !in startupReports) {
            return json(obj("code" to 400, "message" to "无效的连接"))
        }
        into.add(id)
        return json(obj("code" to 200))
    }

    private fun uploadHosts(params: Map<String, List<String>>): MockResponse {
        uploadedHosts.addAll(params["hosts"].orEmpty())
        return json(obj("code" to 200))
    }

    private fun plans(params: Map<String, List<String>>): MockResponse {
        authorized(params) ?: return json(obj("code" to "401", "message" to "登录已失效"))
        return json(obj("code" to "1000", "data" to plans))
    }

    /** payType "1" (Alipay) also gets the pay page itself, "2" (WeChat) its URL only. */
    private fun order(params: Map<String, List<String>>): MockResponse {
        val account = authorized(params) ?: return json(obj("code" to "401", "message" to "登录已失效"))
        val plan = plans.firstOrNull { it.id.toString() == params.first("planId") }
        val payType = params.first("payType")
        if (plan == null || (payType != "1" && payType != "2")) {
            return json(obj("code" to "400", "message" to "参数错误"))
        }
        val order = Order("P" + System.currentTimeMillis() + orders.size, account.phoneNumber, plan, payType)
        orders[order.outTradeNo] = order
        val data = obj("outTradeNo" to order.outTradeNo, "payUrl" to "$origin/pay/page/${order.outTradeNo}")
        if (payType == "1") {
            data.addProperty("payPage", payPage(order))
        }
        return json(obj("code" to "1000", "data" to data))
    }

    /** Orders answer unpaid until a test's own call marks them paid (markOrderPaid). */
    private fun payStatus(params: Map<String, List<String>>): MockResponse {
        val account = authorized(params) ?: return json(obj("code" to "401", "message" to "登录已失效"))
        val order = orders[params.first("outTradeNo")]
        if (order == null || order.phoneNumber != account.phoneNumber) {
            return json(obj("code" to "404", "message" to "订单不存在"))
        }
        return json(obj("code" to "1000", "data" to obj("outTradeNo" to order.outTradeNo, "paid" to order.paid)))
    }

    private fun payPage(order: Order): String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付</title></head><body>" +
            "<h3>${order.plan.days}天Vip ¥ ${order.plan.price}</h3><p>订单号：${order.outTradeNo}</p>" +
            "<a id=\"pay\" href=\"${order.appLink}\">${if (order.payType == "1") "打开支付宝付款" else "打开微信付款"}</a></body></html>"

    private fun subscription(token: String): MockResponse {
        val account = accounts.values.firstOrNull { it.vpnToken == token }
            ?: return MockResponse().setResponseCode(404).setBody("unknown subscription")
        val names = listOf("日本 东京 01", "美国 洛杉矶 01", "香港 01")
        val servers = listOf("jp1.nodes.invalid", "us1.nodes.invalid", "hk1.nodes.invalid")
        val yaml = StringBuilder()
        yaml.append("mixed-port: 7890\nmode: rule\nproxies:\n")
        for (i in names.indices) {
            yaml.append("  - name: \"").append(names[i]).append("\"\n")
                .append("    type: ss\n")
                .append("    server: ").append(servers[i]).append('\n')
                .append("    port: ").append(8388 + i).append('\n')
                .append("    cipher: aes-128-gcm\n")
                .append("    password: \"").append(account.vpnToken.take(16)).append("\"\n")
        }
        yaml.append("proxy-groups:\n  - name: Proxy\n    type: select\n    proxies:\n")
        names.forEach { yaml.append("      - \"").append(it).append("\"\n") }
        yaml.append("rules:\n  - MATCH,Proxy\n")
        return MockResponse().setHeader("Content-Type", "text/yaml; charset=utf-8").setBody(yaml.toString())
    }

    // ---------------------------------------------------------------------------------------------

    private fun pathOf(request: RecordedRequest): String =
        (request.path ?: "").substringBefore('?').trimStart('/')

    /** Query and form fields (a field may repeat). */
    private fun params(request: RecordedRequest): Map<String, List<String>> {
        val out = LinkedHashMap<String, MutableList<String>>()
        val url = request.requestUrl
        if (url != null) {
            for (name in url.queryParameterNames) {
                out.getOrPut(name) { mutableListOf() }.addAll(url.queryParameterValues(name).filterNotNull())
            }
        }
        val type = request.getHeader("Content-Type") ?: ""
        if (type.startsWith("application/x-www-form-urlencoded")) {
            val form = "http://form/?" + request.body.clone().readUtf8()
            val parsed = form.toHttpUrl()
            for (name in parsed.queryParameterNames) {
                out.getOrPut(name) { mutableListOf() }.addAll(parsed.queryParameterValues(name).filterNotNull())
            }
        }
        return out
    }

    private fun Map<String, List<String>>.first(name: String): String? = this[name]?.firstOrNull()

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
        val o = JsonObject()
        for ((k, v) in pairs) {
            when (v) {
                null -> {}
                is String -> o.addProperty(k, v)
                is Number -> o.addProperty(k, v)
                is Boolean -> o.addProperty(k, v)
                is com.google.gson.JsonElement -> o.add(k, v)
                else -> o.add(k, gson.toJsonTree(v))
            }
        }
        return o
    }

    private fun json(body: Any): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun html(body: String): MockResponse =
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)

    private fun text(body: String): MockResponse =
        MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body)

    private fun aes(mode: Int, keyLabel: String, ivLabel: String, input: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            mode,
            SecretKeySpec(Keys.derive(keyLabel, signature).toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(Keys.derive(ivLabel, signature).toByteArray(Charsets.UTF_8))
        )
        return cipher.doFinal(input)
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }

    private fun unhex(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun format(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(millis))

    companion object {
        private const val DAY = 24 * 60 * 60 * 1000L
        private const val PAGE_SIZE = 20
        private const val PNG_1X1 =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        private const val KEFU_PAGE =
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>在线客服</title></head>" +
                "<body><h3>在线客服</h3><p>请留言，客服会尽快回复。</p>" +
                "<textarea id=\"msg\"></textarea><button id=\"send\">发送</button>" +
                "<script>function updateStatus(){}</script></body></html>"
    }
}
