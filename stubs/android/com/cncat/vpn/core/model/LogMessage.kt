// Stand-in for com.cncat.vpn.core.model.LogMessage of the maker's VPN core (not served): one log line.
package com.cncat.vpn.core.model

class LogMessage(val message: String)
