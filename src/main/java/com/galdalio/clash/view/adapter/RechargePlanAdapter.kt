package com.galdalio.clash.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.RechargePlanRsp.RechargePlan

/** The recharge plans; the picked one ([selected]) is shown selected. */
class RechargePlanAdapter(layoutResId: Int = R.layout.recharge_list_item_layout) :
    BaseQuickAdapter<RechargePlan, BaseViewHolder>(layoutResId) {
    var selected: RechargePlan? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun convert(holder: BaseViewHolder, item: RechargePlan) {
        holder.setText(R.id.tv_free_days, item.days.toString() + "天Vip")
            .setText(R.id.tv_amount_per, "¥ " + item.price)
        holder.itemView.isSelected = item === selected
    }
}
