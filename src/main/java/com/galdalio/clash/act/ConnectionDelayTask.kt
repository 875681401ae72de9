package com.galdalio.clash.act

import android.view.View
import com.galdalio.clash.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ConnectionDelayTask(private val activity: YMMainActivity) {
    suspend fun run() {
        delay(2000)
        withContext(Dispatchers.Main) {
            activity.IVInLinkIng.visibility = View.GONE
            activity.TVInLinkIng.visibility = View.GONE
            activity.ClickToDisconnect.visibility = View.VISIBLE
            activity.InTheLink.visibility = View.VISIBLE
            activity.ClickTheLink.text = activity.resources.getString(R.string.ConnectionSuccessful)
            activity.clickOnLink.setBackgroundResource(R.drawable.home_circle_select)
            activity.IVInLinkIng.hide()
        }
    }
}
