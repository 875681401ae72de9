// Stand-in for com.cncat.vpn.service.remote.IProfileManager, the profile-manager binder of the maker's VPN
// service (not served). Only the members the app calls.
package com.cncat.vpn.service.remote

import com.cncat.vpn.service.model.Profile
import java.util.UUID

interface IProfileManager {
    suspend fun create(type: Profile.Type, name: String): UUID

    suspend fun patch(uuid: UUID, name: String, source: String, interval: Long)

    suspend fun commit(uuid: UUID, callback: IFetchObserver?)

    suspend fun update(uuid: UUID)

    suspend fun delete(uuid: UUID)

    suspend fun queryByUUID(uuid: UUID): Profile?

    suspend fun queryAll(): List<Profile>

    suspend fun queryActive(): Profile?

    suspend fun setActive(profile: Profile)
}
