package com.galdalio.clash.entity

/**
 * One proxy node of the subscription. The service writes each node as Gson JSON, so the field
 * names are the JSON keys.
 */
data class ClashNodebBean(
    val name: String,
    val type: String,
    val server: String,
    val port: Int,
    val country: String,
    val group: String,
    var delay: Int,
    var selected: Boolean
)
