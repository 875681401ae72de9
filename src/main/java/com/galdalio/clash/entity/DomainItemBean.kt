package com.galdalio.clash.entity

/** One backend host (an origin such as https://h.example) in the host choice list. */
data class DomainItemBean(val address: String)
