package com.galdalio.clash.vm

import com.galdalio.clash.net.http.HttpApi
import okhttp3.RequestBody

class SplashBgCallback(private val api: HttpApi) : suspend () -> Any? {
    override suspend fun invoke(): Any? = api.splashBg()
}

class LoginCallback(private val api: HttpApi, private val params: Map<String, String>) : suspend () -> Any? {
    override suspend fun invoke(): Any? = api.login(params)
}

class RegisterCallback(private val api: HttpApi, private val params: Map<String, String>) : suspend () -> Any? {
    override suspend fun invoke(): Any? = api.register(params)
}

class RegisterEncryptedCallback(private val api: HttpApi, private val body: RequestBody) : suspend () -> Any? {
    override suspend fun invoke(): Any? = api.registerEncrypted(body)
}

class AppCheckCallback(private val api: HttpApi, private val params: Map<String, String>) : suspend () -> Any? {
    override suspend fun invoke(): Any? = api.appCheck(params)
}

class CheckLoginCallback(private val api: HttpApi, private val params: Map<String, String>) : suspend () -> String {
    override suspend fun invoke(): String = api.checkLogin(params)
}
