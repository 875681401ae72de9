package com.galdalio.clash.view.popwindow

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow

/**
 * A PopupWindow around an inflated layout. initView() and initEvent() run at the end of the
 * constructor, so getContentView() is ready in them.
 *
 * Subclasses may be anonymous classes inside an Activity; this class keeps no public or
 * protected members beyond the ones below, so names such as resources resolve to the Activity.
 */
abstract class CommonPopupWindow(context: Context, layoutRes: Int, width: Int, height: Int) {
    private val popContentView: View =
        LayoutInflater.from(context).inflate(layoutRes, null)
    private val popWindow: PopupWindow = PopupWindow(popContentView, width, height, true)

    init {
        popWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popWindow.isOutsideTouchable = true
        initView()
        initEvent()
    }

    abstract fun initView()

    abstract fun initEvent()

    fun getContentView(): View = popContentView

    fun getPopupWindow(): PopupWindow = popWindow

    /**
     * Shows the window next to anchor, placed by layoutGravity, then moved by xOffset/yOffset.
     */
    fun showBashOfAnchor(anchor: View, layoutGravity: LayoutGravity, xOffset: Int, yOffset: Int) {
        val offset = layoutGravity.getOffset(anchor, popWindow)
        popWindow.showAsDropDown(anchor, offset[0] + xOffset, offset[1] + yOffset)
    }

    /**
     * Placement flags relative to the anchor: one horizontal and one vertical flag may be
     * combined, e.g. TO_BOTTOM | ALIGN_LEFT = 0x81 = 129 (below the anchor, left edges aligned).
     */
    class LayoutGravity(var layoutGravity: Int) {

        /** x/y offsets from the anchor's bottom-left corner, as showAsDropDown takes them. */
        fun getOffset(anchor: View, window: PopupWindow): IntArray {
            val content = window.contentView
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val popWidth = if (window.width > 0) window.width else content.measuredWidth
            val popHeight = if (window.height > 0) window.height else content.measuredHeight
            val x = when {
                isSet(ALIGN_LEFT) -> 0
                isSet(ALIGN_RIGHT) -> anchor.width - popWidth
                isSet(TO_LEFT) -> -popWidth
                isSet(TO_RIGHT) -> anchor.width
                isSet(CENTER_HORI) -> (anchor.width - popWidth) / 2
                else -> 0
            }
            val y = when {
                isSet(ALIGN_ABOVE) -> -anchor.height
                isSet(ALIGN_BOTTOM) -> -popHeight
                isSet(TO_ABOVE) -> -anchor.height - popHeight
                isSet(TO_BOTTOM) -> 0
                isSet(CENTER_VERT) -> -(anchor.height + popHeight) / 2
                else -> 0
            }
            return intArrayOf(x, y)
        }

        private fun isSet(flag: Int): Boolean = layoutGravity and flag == flag

        companion object {
            const val ALIGN_LEFT = 0x1
            const val ALIGN_ABOVE = 0x2
            const val ALIGN_RIGHT = 0x4
            const val ALIGN_BOTTOM = 0x8
            const val TO_LEFT = 0x10
            const val TO_ABOVE = 0x20
            const val TO_RIGHT = 0x40
            const val TO_BOTTOM = 0x80
            const val CENTER_HORI = 0x100
            const val CENTER_VERT = 0x200
        }
    }
}
