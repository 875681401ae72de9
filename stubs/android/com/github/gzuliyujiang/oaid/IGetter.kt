// Stand-in for com.github.gzuliyujiang.oaid.IGetter (Android_CN_OAID, a device-id SDK that is not served).
package com.github.gzuliyujiang.oaid

interface IGetter {
    fun onOAIDGetComplete(result: String)

    fun onOAIDGetError(error: Exception)
}
