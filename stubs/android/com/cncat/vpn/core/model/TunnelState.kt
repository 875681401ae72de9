// Stand-in for com.cncat.vpn.core.model.TunnelState of the maker's VPN core (not served): the tunnel modes.
package com.cncat.vpn.core.model

class TunnelState {
    enum class Mode {
        Direct, Global, Rule
    }
}
