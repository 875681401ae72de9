/*
 * Shows the connecting indicator and text and sets the connecting background, leaving other views
 * untouched.
 */
package com.galdalio.clash.act

import android.view.View
import com.galdalio.clash.R

fun ShowConnectingUi(activity: YMMainActivity) {

        activity.IVInLinkIng.visibility = View.VISIBLE
        activity.TVInLinkIng.visibility = View.VISIBLE


        activity.clickOnLink.setBackgroundResource(R.drawable.home_circle_connecting)


}
