package com.galdalio.clash.view.adapter

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.ExpensesRecord
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExpensesRecordAdapterTest {
    @Test
    fun rowsShowPayTypeLabelsAndBlankAmountAsZero() {
        val records = (1..6).map {
            ExpensesRecord(it, "10", 30, "N$it", "2025-01-01", "2025-01-31", if (it == 1) " " else "18.80")
        }
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = ExpensesRecordAdapter().apply { setList(records) }
        list.measure(1080, 1 shl 30 or 20000)
        list.layout(0, 0, 1080, 20000)
        fun row(i: Int, id: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id).text.toString()

        val labels = listOf("支付宝", "微信", "点卡(-10)", "支付宝+点卡(-10)", "微信+点卡(-10)", "")
        assertEquals(labels.map { "支付方式：$it" }, (0..5).map { row(it, R.id.tv_pay_type) })
        assertEquals("¥ 0.00", row(0, R.id.tv_actually_paid))
        assertEquals("¥ 18.80", row(1, R.id.tv_actually_paid))
    }
}
