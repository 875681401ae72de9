package com.galdalio.clash.net.http.entity

/** The current notice and the download address of the latest app build. */
data class PhDownloadUrlData(
    val notice: String? = null,
    val downloadUrl: String? = null
)
