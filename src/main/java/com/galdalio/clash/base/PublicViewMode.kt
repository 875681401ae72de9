package com.galdalio.clash.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.util.AESUtil
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View model base: each request runs on Dispatchers.IO and its Loading, then Success or Failure,
 * is published on httpStatus (observed by BaseActivity/BaseFragment.observe).
 *
 * The states are set on the main thread (setValue), not with postValue: postValue keeps only the
 * last value posted before the main thread runs, so two requests finishing together (e.g. the two
 * that PersonalInterface starts at once) would lose one result, and Loading could be skipped.
 */
open class PublicViewMode : ViewModel() {
    val httpStatus: MutableLiveData<HttpStatus> = MutableLiveData()

    fun doAsync(reqType: HttpReqType, block: suspend () -> Any?) {
        viewModelScope.launch(Dispatchers.Main.immediate) {
            httpStatus.value = HttpStatus.Loading(reqType)
            val result = try {
                HttpStatus.Success(reqType, withContext(Dispatchers.IO) { block() })
            } catch (e: Exception) {
                HttpStatus.Failure(reqType, e.message)
            }
            httpStatus.value = result
        }
    }

    /** block returns the encrypted answer (hex); it is decrypted with KEY2/IV2 and parsed into clazz. */
    fun <T> doAsyncEncodeStr(reqType: HttpReqType, clazz: Class<T>, block: suspend () -> String) {
        doAsync(reqType) {
            Gson().fromJson(AESUtil.decrypt(block()), clazz)
        }
    }
}
