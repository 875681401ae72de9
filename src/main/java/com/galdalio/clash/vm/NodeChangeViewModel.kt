package com.galdalio.clash.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/** Process-wide "node changed" signal: the time of the last change. */
class NodeChangeViewModel(application: Application) : AndroidViewModel(application) {
    val nodeChangeStage = MutableLiveData<Long>()

    fun setNodeChangeStage() {
        nodeChangeStage.postValue(System.currentTimeMillis())
    }
}
