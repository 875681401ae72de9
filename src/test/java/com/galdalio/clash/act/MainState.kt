/*
 * Stops YMMainActivity's upload timer and sets its shared companion fields back to their defaults;
 * each test's setUp calls it before anything else.
 */
package com.galdalio.clash.act

/** The main screens' companion state lives across tests in one JVM: each test starts from none. */
fun resetMainState() {
    YMMainActivity.stopUploadTimer()
    YMMainActivity.hosts.clear()
    YMMainActivity.uploadPeriod = 60_000L
    YMMainActivity.profileBinder = null
    YMMainActivity.clashBinder = null
    YMMainActivity.clashRunning = false
    YMMainActivity.subUrl = null
    YMMainActivity.glo = false
    YMMainActivity.newUuid = null
    YMMainActivity.current = null
}
