/*
 * Deletes each profile the shared binder lists; returns at once without a binder.
 */
package com.galdalio.clash.act

suspend fun DeleteAllProfiles() {
    val binder = YMMainActivity.profileBinder
    if (binder == null) {
        return
    }
    var all = binder.queryAll()
    for (it in all) {
        binder.delete(it.uuid);
    }
}
