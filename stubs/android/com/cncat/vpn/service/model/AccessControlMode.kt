// Stand-in for com.cncat.vpn.service.model.AccessControlMode of the maker's VPN service (not served).
package com.cncat.vpn.service.model

enum class AccessControlMode {
    AcceptAll, AcceptSelected, DenySelected
}
