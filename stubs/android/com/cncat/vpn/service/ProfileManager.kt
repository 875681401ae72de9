// Stand-in for com.cncat.vpn.service.ProfileManager, the profile manager of the maker's VPN service (not
// served). Profiles are kept as JSON in SharedPreferences, so every instance in the process sees them.
// commit/update really fetch the profile's source URL, read the proxy and proxy-group names of the Clash
// YAML, write the node list to ServiceStore.nodes and broadcast Intents.ACTION_NODE_LIST. A failed fetch
// is only logged (no broadcast).
package com.cncat.vpn.service

import android.content.Context
import android.content.Intent
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.core.model.FetchStatus
import com.cncat.vpn.service.model.Profile
import com.cncat.vpn.service.remote.IFetchObserver
import com.cncat.vpn.service.remote.IProfileManager
import com.cncat.vpn.service.store.ServiceStore
import com.galdalio.clash.entity.ClashNodebBean
import com.google.gson.Gson
import com.google.gson.JsonArray
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

class ProfileManager(context: Context) : IProfileManager {
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences("cncat_vpn_profiles", Context.MODE_PRIVATE)
    private val gson = Gson()

    /** A proxy group of a fetched profile: name and Clash type ("select", "url-test", ...). */
    internal class Group(val name: String, val type: String)

    override suspend fun create(type: Profile.Type, name: String): UUID {
        val profile = Profile(UUID.randomUUID(), name, type, "", 0)
        edit { it.add(profile) }
        return profile.uuid
    }

    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        edit { list ->
            val i = list.indexOfFirst { it.uuid == uuid }
            if (i >= 0) list[i] = list[i].copy(name = name, source = source, interval = interval)
        }
    }

    override suspend fun commit(uuid: UUID, callback: IFetchObserver?) = fetch(uuid, callback)

    override suspend fun update(uuid: UUID) = fetch(uuid, null)

    override suspend fun delete(uuid: UUID) {
        edit { list -> list.removeAll { it.uuid == uuid } }
        synchronized(lock) {
            val editor = prefs.edit().remove(KEY_GROUPS + uuid)
            if (prefs.getString(KEY_ACTIVE, null) == uuid.toString()) editor.remove(KEY_ACTIVE)
            editor.apply()
        }
    }

    override suspend fun queryByUUID(uuid: UUID): Profile? = load().firstOrNull { it.uuid == uuid }

    override suspend fun queryAll(): List<Profile> = load()

    override suspend fun queryActive(): Profile? {
        val active = prefs.getString(KEY_ACTIVE, null) ?: return null
        return load().firstOrNull { it.uuid.toString() == active }
    }

    override suspend fun setActive(profile: Profile) {
        prefs.edit().putString(KEY_ACTIVE, profile.uuid.toString()).apply()
    }

    /** The proxy groups of the active profile's last fetch, in file order. */
    internal fun activeGroups(): List<Group> {
        val active = prefs.getString(KEY_ACTIVE, null) ?: return emptyList()
        val json = prefs.getString(KEY_GROUPS + active, null) ?: return emptyList()
        return gson.fromJson(json, Array<Group>::class.java).toList()
    }

    private suspend fun fetch(uuid: UUID, observer: IFetchObserver?) = withContext(Dispatchers.IO) {
        val profile = load().firstOrNull { it.uuid == uuid } ?: return@withContext
        val url = profile.source
        ClashManager.log("fetch $url")
        observer?.updateStatus(FetchStatus(listOf(url), 0))
        val root = try {
            val text = http.newCall(Request.Builder().url(url).build()).execute().use { rsp ->
                if (!rsp.isSuccessful) throw IOException("HTTP ${rsp.code}")
                rsp.body!!.string()
            }
            Yaml(SafeConstructor(LoaderOptions())).load<Any?>(text) as? Map<*, *> ?: emptyMap<Any?, Any?>()
        } catch (e: Exception) {
            ClashManager.log("fetch failed $url: ${e.message}")
            return@withContext
        }
        val proxies = (root["proxies"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        val groups = (root["proxy-groups"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()

        val nodes = JsonArray()
        for (p in proxies) {
            val name = p["name"]?.toString() ?: continue
            val group = groups.firstOrNull { (it["proxies"] as? List<*>)?.contains(name) == true }
                ?.get("name")?.toString() ?: ""
            val node = ClashNodebBean(
                name,
                p["type"]?.toString() ?: "",
                p["server"]?.toString() ?: "",
                p["port"]?.toString()?.toIntOrNull() ?: 0,
                "",
                group,
                0,
                false
            )
            nodes.add(gson.toJson(node))
        }
        val groupList = groups.mapNotNull { g ->
            g["name"]?.toString()?.let { Group(it, g["type"]?.toString() ?: "") }
        }
        synchronized(lock) {
            prefs.edit().putString(KEY_GROUPS + uuid, gson.toJson(groupList)).apply()
        }
        ServiceStore(context).nodes = nodes.toString()
        observer?.updateStatus(FetchStatus(listOf(profile.name), 100))
        context.sendBroadcast(Intent(Intents.ACTION_NODE_LIST).setPackage(context.packageName))
    }

    private fun load(): MutableList<Profile> {
        val json = prefs.getString(KEY_PROFILES, null) ?: return ArrayList()
        return gson.fromJson(json, Array<Profile>::class.java).toMutableList()
    }

    private fun edit(block: (MutableList<Profile>) -> Unit) {
        synchronized(lock) {
            val list = load()
            block(list)
            prefs.edit().putString(KEY_PROFILES, gson.toJson(list)).apply()
        }
    }

    companion object {
        private const val KEY_PROFILES = "profiles"
        private const val KEY_ACTIVE = "active"
        private const val KEY_GROUPS = "groups_"
        private val lock = Any()
        private val http = OkHttpClient()
    }
}
