package com.galdalio.clash.act

/**
 * Without a profile binder this does nothing. Otherwise every profile is deleted by uuid.
 */
suspend fun DeleteAllProfiles() {
    val club = YMMainActivity.profileBinder
    if (club == null) {
        return
    }
    var all = club.queryAll()
    for (it in all) {
        club.delete(it.uuid);
    }
}
