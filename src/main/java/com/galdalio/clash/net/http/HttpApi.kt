/*
 * Declares the backend endpoints as Retrofit suspend functions, which NetService creates against
 * the current host. Methods returning String get the raw body through the scalars converter, and
 * the others are parsed by Gson into the entity classes. Form posts send each map entry as a
 * field, and GET maps become query parameters. The callers build the account and status fields as
 * maps.
 */
package com.galdalio.clash.net.http

import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.PayOrderRsp
import com.galdalio.clash.net.http.entity.PhDownloadUrlData
import com.galdalio.clash.net.http.entity.RechargePlanRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.net.http.entity.StartingBeans
import com.galdalio.clash.net.http.entity.VipSignRsp
import com.google.gson.JsonObject
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

/** The backend API (relative to NetService's base URL). */
interface HttpApi {

    companion object {
        /** List of backend origins (JSON array of strings), asked from each bootstrap origin. */
        const val HOST_LIST_PATH = "api/app/hosts"
    }

    /**
     * A List rather than a String, so Gson, not the scalars converter, reads the JSON array.
     */
    @GET(HOST_LIST_PATH)
    suspend fun hostList(): List<String>

    @GET("api/app/splash")
    suspend fun splashBg(): StartingBeans

    /** phoneNumber and password are hex of AESUtil.encrypt. */
    @FormUrlEncoded
    @POST("api/user/login")
    suspend fun login(@FieldMap params: Map<String, String>): LoginRsp

    @FormUrlEncoded
    @POST("api/user/register")
    suspend fun register(@FieldMap params: Map<String, String>): RegisterRsp

    /** JSON {"data": hex of AESUtil.RegisterEncrypt(account JSON)}. */
    @POST("api/user/register/encrypted")
    suspend fun registerEncrypted(@Body body: RequestBody): RegisterRsp

    @FormUrlEncoded
    @POST("api/app/version")
    suspend fun appCheck(@FieldMap params: Map<String, String>): AppVersionCheckRsp

    /** Answers hex of the AES-encrypted CheckLoginRsp JSON (KEY2/IV2). */
    @FormUrlEncoded
    @POST("api/user/check")
    suspend fun checkLogin(@FieldMap params: Map<String, String>): String

    @FormUrlEncoded
    @POST("api/user/sign")
    suspend fun vipSign(@FieldMap params: Map<String, String>): VipSignRsp

    @GET("api/user/expenses")
    suspend fun expensesRecord(@QueryMap params: Map<String, String>): ExpensesRecordRsp

    /**
     * Every QueryMap entry becomes one query parameter.
     */
    @GET("api/node/select")
    suspend fun selectNodeInfo(@QueryMap params: Map<String, String>): ShowNode

    @GET("api/app/notice")
    suspend fun notice(@QueryMap params: Map<String, String>): PhDownloadUrlData

    /** Answers the customer-service page address as plain text. */
    @GET("api/app/kefu")
    suspend fun kefuHost(@QueryMap params: Map<String, String>): String

    /**
     * AccelerateViewModel sends phToken, phoneNumber and osType here, and the same map plus id to
     * the stop and up calls below.
     */
    @FormUrlEncoded
    @POST("api/status/startup")
    suspend fun appStartupStatus(@FieldMap params: Map<String, String>): AppStartupStatus

    /**
     * Returned as raw text, since String answers go through the scalars converter unparsed.
     */
    @FormUrlEncoded
    @POST("api/status/stop")
    suspend fun appStopStatus(@FieldMap params: Map<String, String>): String

    @FormUrlEncoded
    @POST("api/status/up")
    suspend fun appUpStatus(@FieldMap params: Map<String, String>): String

    /**
     * Retrofit repeats the hosts field once for each list element.
     */
    @FormUrlEncoded
    @POST("api/app/hosts/upload")
    suspend fun uploadHosts(@Field("phoneNumber") phoneNumber: String, @Field("hosts") hosts: List<String>): String

    @GET("api/pay/plans")
    suspend fun rechargePlans(@QueryMap params: Map<String, String>): RechargePlanRsp

    /** payType: "1" Alipay, "2" WeChat. */
    @FormUrlEncoded
    @POST("api/pay/order")
    suspend fun payOrder(@FieldMap params: Map<String, String>): PayOrderRsp

    /** {"code": "1000", "data": {"paid": Boolean}} */
    @GET("api/pay/status")
    suspend fun payStatus(@QueryMap params: Map<String, String>): JsonObject
}
