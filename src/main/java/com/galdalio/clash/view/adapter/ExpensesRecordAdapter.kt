/*
 * Fills one purchase record row from an ExpensesRecord. The numeric pay type becomes a payment
 * label, and the title, order number, dates and paid amount are set in one chained call.
 * LoadMoreModule lets the host list page in further records.
 */
package com.galdalio.clash.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.ExpensesRecord

class ExpensesRecordAdapter(layoutResId: Int = R.layout.expenses_record_item_layout) :
    BaseQuickAdapter<ExpensesRecord, BaseViewHolder>(layoutResId), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: ExpensesRecord) {

        var payTypeStr = ""
        // payType is matched by its string form. Codes 3 to 5 append the point card amount, so
        // payType 4 with pointCard 10 gives "支付宝+点卡(-10)". Any other code leaves the label empty,
        // and the row then shows only "支付方式：".
        when (item.payType.toString()) {
            "1" -> payTypeStr = "支付宝"
            "2" -> payTypeStr = "微信"
            "3" -> payTypeStr = "点卡(-" + item.pointCard + ")"
            "4" -> payTypeStr = "支付宝+点卡(-" + item.pointCard + ")"
            "5" -> payTypeStr = "微信+点卡(-" + item.pointCard + ")"
        }

        // The title joins rechargeDays and a suffix, so 30 gives "30天Vip". A null or blank
        // actuallyPaid falls back to "0.00", giving "¥ 0.00" rather than a null or empty amount.
        holder.setText(R.id.tv_order_title, item.rechargeDays.toString() +"天Vip")
            .setText(R.id.tv_order_num, "订单号："+item.orderNumber)
            .setText(R.id.tv_pay_type,"支付方式：$payTypeStr")
            .setText(R.id.tv_order_time, "订单日期："+item.rechargeDate)
            .setText(R.id.tv_vip_validity_time,"会员有效期："+ item.rechargeValidity)
            .setText(R.id.tv_actually_paid,"¥ " + if (item.actuallyPaid.isNullOrBlank()) "0.00" else item.actuallyPaid)
    }
}
