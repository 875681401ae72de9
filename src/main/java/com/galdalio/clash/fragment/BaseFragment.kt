/*
 * Common frame for the app's fragments. Every subclass gets the same title-bar layout and fills
 * its container in init. A subclass can route a view model's request statuses to its own
 * HttpStatusHandler overrides through observe.
 */
package com.galdalio.clash.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.galdalio.clash.R
import com.galdalio.clash.base.HttpStatusHandler
import com.galdalio.clash.base.PublicViewMode

/**
 * Inflates fragment_base (title bar + container) and hands its views to init().
 */
abstract class BaseFragment : Fragment(), HttpStatusHandler {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val view = inflater.inflate(R.layout.fragment_base, container, false)
        // Runs before the view is returned. The layout must hold all five ids, since a missing one
        // reaches a non-null parameter and throws.
        init(
            view.findViewById(R.id.rl_title_bar),
            view.findViewById(R.id.iv_back),
            view.findViewById(R.id.tv_more),
            view.findViewById(R.id.tv_title),
            view.findViewById(R.id.fl_container)
        )
        return view
    }

    abstract fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreTv: TextView,
        titleTv: TextView,
        container: FrameLayout
    )

    fun observe(owner: LifecycleOwner, vm: PublicViewMode) {
        vm.observeStatus(owner, this)
    }
}
