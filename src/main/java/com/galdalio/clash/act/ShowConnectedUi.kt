/*
 * Switches the home screen to its connected state: it hides the connecting indicator, shows the
 * disconnect and in-link views, and sets the success label and background.
 */
package com.galdalio.clash.act

import android.view.View
import com.galdalio.clash.R

 fun ShowConnectedUi(activity: YMMainActivity) {
    activity.IVInLinkIng.visibility = View.GONE
    activity.TVInLinkIng.visibility = View.GONE

    activity.ClickToDisconnect.visibility = View.VISIBLE
    activity.InTheLink.visibility = View.VISIBLE
    activity. ClickTheLink.text = activity.resources.getString(R.string.ConnectionSuccessful)
    activity.clickOnLink.setBackgroundResource(R.drawable.home_circle_select)
    activity.IVInLinkIng.hide()

}
