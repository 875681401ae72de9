/*
 * Robolectric tests of ChangeNodeActivity, each run against a fresh local backend started with the
 * installed app's signature. Before each test the main screen's companion state and
 * ChangeNodeActivity.nodeCache are cleared, so no node list carries over from an earlier test.
 * subscribe registers and pays an account over HTTP and binds YMMainActivity's remote binders. It
 * then creates a Url profile the screen can fetch, which is why it must run before open. The
 * remaining helpers read the adapter's names, lay out the list so rows can be clicked, and count
 * the node-list and mode broadcasts the screen sends.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.service.model.Profile
import com.galdalio.clash.R
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.host.BackendStandIn
import com.galdalio.clash.host.Host
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.tencent.mmkv.MMKV
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChangeNodeActivityTest {
    /**
     * Both are getters, so every access reads the current Robolectric application and the default
     * MMKV instance afresh.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val mmkv get() = MMKV.defaultMMKV()
    private val phone = "13800000001"
    /**
     * The node names, in order, that the backend's subscription is expected to yield; tests
     * compare the adapter's names with this list and its size.
     */
    private val nodes = listOf("自动选择", "日本 东京 01", "美国 洛杉矶 01", "香港 01")
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        // installSignedApp returns the signature the backend needs, so the app is installed before
        // the backend starts.
        backend = BackendStandIn(Host.installSignedApp()).also { it.start() }
        resetMainState()
        // nodeCache is a companion field that lives as long as the JVM, so it is replaced with an
        // empty list here.
        ChangeNodeActivity.nodeCache = ArrayList()
    }

    @After
    fun tearDown() = backend.shutdown()

    /** A registered, paid account, the binders and the profile the main screen keeps (fetching [source]); returns the subscription URL. */
    private fun subscribe(source: String? = null): String {
        // password and checkPassword carry the same value, as registration expects.
        val form = FormBody.Builder().add("phoneNumber", phone).add("password", "pw123456")
            .add("checkPassword", "pw123456").build()
        // The call runs synchronously and its response is closed unread; accounts[phone] below
        // throws if this registration did not create the account.
        OkHttpClient().newCall(Request.Builder().url(backend.origin + "/api/user/register").post(form).build())
            .execute().close()
        // The paid expiry is one day ahead (86,400,000 ms = 24 h).
        backend.grantPaidExpiry(phone, System.currentTimeMillis() + 86_400_000L)
        val url = backend.subscriptionUrl(backend.accounts[phone]!!)
        YMMainActivity.subUrl = url
        // bindRemote has to run first, or profileBinder is still null and the next line's !!
        // throws.
        YMMainActivity.bindRemote(app)
        val pm = YMMainActivity.profileBinder!!
        val name = Conf.getClashConfName(app)
        // With no source given, the profile fetches the current subscription URL; a different
        // source leaves the profile pointing elsewhere.
        runBlocking { pm.patch(pm.create(Profile.Type.Url, name), name, source ?: url, 1800000) }
        return url
    }

    /**
     * The intent carries the running flag under vpn_is_runing; setup() drives the activity through
     * create, start and resume.
     */
    private fun open(running: Boolean = false): ChangeNodeActivity = Robolectric.buildActivity(
        ChangeNodeActivity::class.java,
        Intent(app, ChangeNodeActivity::class.java).putExtra("vpn_is_runing", running)
    ).setup().get()

    private fun names(a: ChangeNodeActivity) = a.nodeListAdapter.data.map { it.name }

    private fun row(a: ChangeNodeActivity, position: Int): View {
        // Robolectric does not lay out views by itself, so the list is measured and laid out at
        // 1080×1920; without this, findViewHolderForAdapterPosition returns null and the !!
        // throws.
        val rv = a.findViewById<RecyclerView>(R.id.rv_node_list)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tapRow(a: ChangeNodeActivity, position: Int) = row(a, position).performClick()

    /**
     * Counts every node-list broadcast sent so far in the test, not only the ones sent since the
     * screen opened.
     */
    private fun nodeLists() = shadowOf(app).broadcastIntents.count { it.action == Intents.ACTION_NODE_LIST }

    /**
     * Takes the newest mode broadcast aimed at the app's own package; returns null when there is
     * none or when it has no mode extra.
     */
    private fun lastMode(): Boolean? = shadowOf(app).broadcastIntents
        .lastOrNull { it.action == Intents.ACTION_Glo_Mode && it.`package` == app.packageName }
        ?.takeIf { it.hasExtra("mode") }?.getBooleanExtra("mode", false)

    @Test
    fun nodeListFromSubscriptionPickIsStoredAndReturned() {
        // The profile still points at an old address: the screen repoints it to the current subscription.
        val url = subscribe(source = backend.origin + "/sub/stale")
        // 香港 01 is nodes[3], so after loading the adapter should mark position 3 as selected.
        mmkv.encode("node_select_name_key", "香港 01")
        val activity = open(running = true)
        // Two fetches: the repointed profile's commit and its update.
        assertTrue(Host.idleUntil { nodeLists() == 2 && activity.nodeListAdapter.itemCount == nodes.size })
        assertEquals(nodes, names(activity))
        assertEquals(3, activity.nodeListAdapter.selectedPosition)
        assertEquals(url, mmkv.decodeString("PROFILE_SUB_URL"))

        // Position 2 is nodes[2]; the tap stores it, sets the result and finishes the screen.
        tapRow(activity, 2)
        assertEquals("美国 洛杉矶 01", mmkv.decodeString("node_select_name_key"))
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity)
        // The screen returns result code 3, and the picked name and the running flag travel in the
        // result intent.
        assertEquals(3, result.resultCode)
        assertEquals("美国 洛杉矶 01", result.resultIntent.getStringExtra("select_node_name"))
        assertTrue(result.resultIntent.getBooleanExtra("vpn_is_runing", false))

        // Opened again while the fetch fails, the saved list shows with the picked node selected.
        backend.answerOnce(url.removePrefix(backend.origin), MockResponse().setResponseCode(503))
        val again = open()
        assertEquals(nodes, names(again))
        assertEquals(2, again.nodeListAdapter.selectedPosition)
    }

    @Test
    fun aTimedOutNodeShowsTimeoutAlsoWhenBoundAgain() {
        val activity = open()
        val dead = ClashNodebBean("日本 东京 01", "ss", "jp1.nodes.invalid", 8388, "", "", 65535, false)
        // parseNodes("[]") still returns at least one entry, since [0] would throw otherwise; that
        // entry goes first, so dead sits at row 1.
        activity.nodeListAdapter.setNewInstance(arrayListOf(activity.parseNodes("[]")[0], dead))
        val ping = { row(activity, 1).findViewById<TextView>(R.id.tv_ping_time).text.toString() }
        assertEquals("超时", ping())
        // Rebinding row 1 must show the same label again, not a blank or a fresh value.
        activity.nodeListAdapter.notifyItemChanged(1)
        assertEquals("超时", ping())
    }

    @Test
    fun modeSwitchIsStoredAndBroadcast() {
        val activity = open()
        // Opening the screen broadcasts the current mode, which is false after resetMainState.
        assertEquals(false, lastMode())
        // Tapping tvProj writes global_model, sets YMMainActivity.glo and broadcasts true, in one
        // click.
        activity.findViewById<View>(R.id.tvProj).performClick()
        assertTrue(mmkv.decodeBool("global_model", false))
        assertTrue(YMMainActivity.glo)
        assertEquals(true, lastMode())

        // Clearing the broadcasts lets lastMode see only what the second screen sends, which is
        // the stored true mode.
        shadowOf(app).clearBroadcastIntents()
        val again = open()
        assertEquals(true, lastMode())
        again.findViewById<View>(R.id.tvProA).performClick()
        assertFalse(mmkv.decodeBool("global_model", true))
        assertFalse(YMMainActivity.glo)
        assertEquals(false, lastMode())
    }

    @Test
    fun noNodesWithinTimeoutOffersHostsAndTryFetchesAgain() {
        // The subscription fetch fails once, so no node list comes.
        val path = subscribe().removePrefix(backend.origin)
        backend.answerOnce(path, MockResponse().setResponseCode(503))
        val activity = open()
        // The test waits until the failed request has reached the backend before it advances time.
        assertTrue(Host.idleUntil { backend.requests(path).isNotEmpty() })
        // Time is virtual: after 14 s there is still no toast, but after 16 s there is one, so the
        // screen gives up somewhere between 14 and 16 s after it opens.
        shadowMainLooper().idleFor(Duration.ofSeconds(14))
        assertNull(ShadowToast.getTextOfLatestToast())
        shadowMainLooper().idleFor(Duration.ofSeconds(2))
        assertEquals("获取节点失败...请尝试切换其他地址", ShadowToast.getTextOfLatestToast())
        assertTrue(Host.idleUntil { ShadowDialog.getLatestDialog() is DialogDoMainChoose })
        val dialog = ShadowDialog.getLatestDialog() as DialogDoMainChoose
        assertTrue(dialog.isShowing)
        // The dialog lists the known hosts, which here is only the backend origin.
        assertEquals(listOf(backend.origin), dialog.domainListAdapter.data.map { it.address })
        assertEquals(0, activity.nodeListAdapter.itemCount)

        // but_try closes the dialog and fetches again; since answerOnce failed only one request,
        // this fetch succeeds and fills the list.
        dialog.but_try.performClick()
        assertFalse(dialog.isShowing)
        assertTrue(Host.idleUntil { activity.nodeListAdapter.itemCount == nodes.size })
        assertEquals(nodes, names(activity))
    }
}
