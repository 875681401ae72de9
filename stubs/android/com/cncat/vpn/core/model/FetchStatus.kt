// Stand-in for com.cncat.vpn.core.model.FetchStatus of the maker's VPN core (not served): the progress of a
// profile fetch, handed to an IFetchObserver. progress runs from 0 to 100.
package com.cncat.vpn.core.model

class FetchStatus(val args: List<String>, val progress: Int)
