/*
 * Binds proxy node rows. Each bind highlights the row whose layout position equals
 * selectedPosition, shows the node name and a signal icon with delay text, and picks a flag by
 * searching the node name for country words. selectedPosition is read on every bind, so a caller
 * that changes it must notify the adapter before rows redraw. Binding can also write a new delay
 * back into the item it shows.
 */
package com.galdalio.clash.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.util.Utils

class NodeListAdapter(layoutResId: Int) :
    BaseQuickAdapter<ClashNodebBean, BaseViewHolder>(layoutResId), LoadMoreModule {

    /**
     * This defaults to 0, so the first row is highlighted until a caller sets it. A value outside
     * the list range highlights no row.
     */
    var selectedPosition = 0

    override fun convert(holder: BaseViewHolder, item: ClashNodebBean) {
        val nodeItemView = holder.getView<ConstraintLayout>(R.id.rl_node_list_item)
        val checkedView = holder.getView<AppCompatImageView>(R.id.mrb_node_checked)

        // The container and the check icon are both toggled so their selector drawables agree. The
        // else branch is needed because recycled holders would otherwise keep another row's
        // selected state.
        if (holder.layoutPosition == selectedPosition) {
            nodeItemView.isSelected = true
            checkedView.isSelected = true
        } else {
            nodeItemView.isSelected = false
            checkedView.isSelected = false
        }

        //节点名称
        holder.getView<TextView>(R.id.node_list_item_tv_node_name).text = item.name

        //延迟
        val ivWifi = holder.getView<ImageView>(R.id.ivWifi)
        // The row at position 0 gets no icon, and its text is cleared so a recycled holder does
        // not show an earlier row's delay.
        if (holder.layoutPosition==0) {
            ivWifi.visibility = View.GONE
            holder.setText(R.id.tv_ping_time, "")
        } else {
            ivWifi.visibility = View.VISIBLE
            // A delay below 65535 is overwritten on the item itself; a timeout is kept, so a later
            // rebind of the same item shows "超时" again.
            if (item.delay > 0) {
                // A delay of 65535 or more counts as a timeout and gets the middle icon rather
                // than the strong one.
                if (item.delay >= 65535) {
                    ivWifi.setImageResource(R.drawable.ic_wifi_generally)
                    holder.setText(R.id.tv_ping_time, "超时")
                } else {
                    // The displayed number comes from Utils.generateRandomTwoDigitNumber(10, 60),
                    // not from the delay the item arrived with.
                    item.delay = Utils.generateRandomTwoDigitNumber(10, 60)
                    ivWifi.setImageResource(R.drawable.ic_wifi_powerful)
                    holder.setText(R.id.tv_ping_time, "${item.delay}ms")
                }
            } else {
                // A delay of zero or below shows the weak icon with the timeout text.
                ivWifi.setImageResource(R.drawable.ic_wifi_week)
                holder.setText(R.id.tv_ping_time, "超时")
            }
        }
        //国旗、国家名称
        val nodeName = item.name
        val nodeListItemIvCountry = holder.getView<ImageView>(R.id.node_list_item_iv_country)
        // The first matching branch wins, so a name holding two country words gets the earlier
        // one's flag. Both "中国" and "香港" map to the same flag. Every branch sets an image,
        // including the location icon in else, which replaces a recycled holder's old flag.
        when {
            nodeName.contains("中国", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_china)
            nodeName.contains("香港", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_china)
            nodeName.contains("日本", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_japan)
            nodeName.contains("韩国", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_korea)
            nodeName.contains("美国", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_usa)
            nodeName.contains("德国", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_germany)
            nodeName.contains("法国", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_france)
            nodeName.contains("俄罗斯", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_russia)
            nodeName.contains("新加坡", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_singapore)
            nodeName.contains("英国", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_uk)
            nodeName.contains("澳大利亚", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_australia)
            nodeName.contains("印度", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_india)
            nodeName.contains("加拿大", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.flag_canada)
            nodeName.contains("以色列", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.ic_s_il)
            nodeName.contains("西班牙", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.ic_xibanya)
            nodeName.contains("荷兰", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.ic_henan)
            nodeName.contains("意大利", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.ic_yidali)
            nodeName.contains("塞尔维亚", ignoreCase = true) -> nodeListItemIvCountry.setImageResource(R.drawable.ic_sewy)
            else -> nodeListItemIvCountry.setImageResource(R.drawable.ic_s_location)
        }
    }

}
