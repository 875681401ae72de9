// Stand-in for com.cncat.vpn.core.Clash, the maker's VPN core (a native engine, not served).
// Only the override slots the app names.
package com.cncat.vpn.core

object Clash {
    enum class OverrideSlot {
        Persist, Session
    }
}
