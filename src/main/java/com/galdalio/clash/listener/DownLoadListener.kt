/*
 * loading gets whole percentages from 0 to 100; finish gets the saved file's path.
 */
package com.galdalio.clash.listener

/** Progress of NetService.downloadFile; called on the main thread. */
interface DownLoadListener {
    fun loading(progress: Int)

    fun error(msg: String)

    fun finish(path: String)
}
