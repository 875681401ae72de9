// Part of the stand-in for the maker's VPN service (not served). The service's key getters hide the maker's
// secret, which can't be had; this stand-in derives the key material from the signature it is given.
// The backend stand-in uses the same derivation.
package com.cncat.vpn.service

import java.security.MessageDigest

object Keys {
    /** First 16 hex chars of SHA-256("$label:$signature"); labels "ss1", "ss2", "rk", "rkiv". */
    fun derive(label: String, signature: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("$label:$signature".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.substring(0, 16)
    }
}
