// Stand-in for the binder wrapper of the maker's VPN service (not served). The stand-in runs in-process,
// so the wrapped binder is the manager itself.
package com.cncat.vpn.service.remote

import com.cncat.vpn.service.ClashManager

fun ClashManager.wrap(): Any = this
