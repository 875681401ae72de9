// Stand-in for com.cncat.vpn.service.model.Profile of the maker's VPN service (not served): one
// subscription profile as the profile manager keeps it. interval is in milliseconds.
package com.cncat.vpn.service.model

import java.util.UUID

data class Profile(
    val uuid: UUID,
    val name: String,
    val type: Type,
    val source: String,
    val interval: Long,
) {
    enum class Type {
        File, Url
    }
}
