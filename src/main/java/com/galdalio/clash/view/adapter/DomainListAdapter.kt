package com.galdalio.clash.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.entity.DomainItemBean

class DomainListAdapter(layoutResId: Int) :
    BaseQuickAdapter<DomainItemBean, BaseViewHolder>(layoutResId) {

    /**
     * Layout position of the selected row; -1 means none. Whoever changes it must notify the old
     * and new rows so both redraw.
     */
    var selectedPosition = -1

    override fun convert(holder: BaseViewHolder, item: DomainItemBean) {
        val selected = holder.layoutPosition == selectedPosition
        holder.getView<View>(R.id.rl_item_layout).isSelected = selected
        holder.getView<ImageView>(R.id.domain_item_checked).isSelected = selected
        holder.getView<TextView>(R.id.domain_list_item_tv_address_name).text = item.address
    }
}
