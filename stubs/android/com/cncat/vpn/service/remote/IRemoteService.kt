// Stand-in for com.cncat.vpn.service.remote.IRemoteService of the maker's VPN service (not served).
// The app only names it as a type argument.
package com.cncat.vpn.service.remote

interface IRemoteService
