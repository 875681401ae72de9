package com.galdalio.clash.view.dialog

import android.app.Activity
import android.view.View
import com.galdalio.clash.act.YMMainActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogDoMainChooseTest {
    private val mmkv get() = MMKV.defaultMMKV()
    private val hosts = setOf("https://h1.invalid", "https://h2.invalid", "https://h3.invalid")
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        YMMainActivity.subUrl = null
        mmkv.encode("router_host", hosts)
        mmkv.encode("current_host", "https://h2.invalid")
    }

    private fun show(): DialogDoMainChoose {
        val dialog = DialogDoMainChoose(Robolectric.buildActivity(Activity::class.java).setup().get())
        dialog.setOnTryButtonListener(object : DialogDoMainChoose.OnTryButtonListener {
            override fun tryButton() { calls += "try" }
            override fun cancel() { calls += "cancel" }
        })
        dialog.setOnListItemListener(object : DialogDoMainChoose.OnListItemListener {
            override fun listItemClick() { calls += "item" }
        })
        dialog.show()
        return dialog
    }

    private fun tapRow(dialog: DialogDoMainChoose, position: Int) {
        val rv = dialog.domainRecyclerView
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun hostsListedPickStoresHostAndRewritesHttpsSubUrl() {
        YMMainActivity.subUrl = "https://h1.invalid/api/sub/tok"
        val dialog = show()
        val listed = dialog.domainListAdapter.data.map { it.address }
        assertEquals(hosts, listed.toSet())
        assertEquals(hosts.size, listed.size)
        assertEquals(listed.indexOf("https://h2.invalid"), dialog.domainListAdapter.selectedPosition)

        val pick = listed.indexOf("https://h3.invalid")
        tapRow(dialog, pick)
        assertEquals("https://h3.invalid", mmkv.decodeString("current_host"))
        assertEquals("https://h3.invalid/api/sub/tok", YMMainActivity.subUrl)
        assertEquals("https://h3.invalid/api/sub/tok", mmkv.decodeString("PROFILE_SUB_URL"))
        assertEquals(pick, dialog.domainListAdapter.selectedPosition)
        assertEquals(listOf("item"), calls)

        // Tapping the selected row again clears the mark; the host stays stored.
        tapRow(dialog, pick)
        assertEquals(-1, dialog.domainListAdapter.selectedPosition)
        assertEquals("https://h3.invalid", mmkv.decodeString("current_host"))
    }

    @Test
    fun tryAndCancelReachListenerAndBackDoesNotClose() {
        val dialog = show()
        dialog.but_try.performClick()
        dialog.but_cancel.performClick()
        assertEquals(listOf("try", "cancel"), calls)
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
    }
}
