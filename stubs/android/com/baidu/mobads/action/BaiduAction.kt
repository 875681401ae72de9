// Stand-in for com.baidu.mobads.action.BaiduAction (Baidu's ad attribution SDK, a vendor AAR that is not
// served). It only records the values it is given.
package com.baidu.mobads.action

object BaiduAction {
    @Volatile
    var lastOaid: String? = null
        private set

    @Volatile
    var lastPrivacyStatus: Int? = null
        private set

    @JvmStatic
    fun setOaid(oaid: String) {
        lastOaid = oaid
    }

    @JvmStatic
    fun setPrivacyStatus(status: Int) {
        lastPrivacyStatus = status
    }
}
