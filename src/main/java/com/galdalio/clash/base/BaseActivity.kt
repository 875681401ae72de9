/*
 * Shared screen behaviour. Subclasses override onStarted instead of onStart, call observe to route
 * a view model's request statuses to their HttpStatusHandler overrides, and bracket work with
 * showLoading and hideLoading, which reuse one dialog.
 */
package com.galdalio.clash.base

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.cncat.vpn.service.store.ServiceStore
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Base of the app's screens: a coroutine scope on Main (cancelled in onDestroy), the service store,
 * the HttpStatus dispatch of a PublicViewMode and a shared loading dialog. A screen that only shows its
 * layout passes it as [contentLayoutId].
 */
open class BaseActivity(contentLayoutId: Int = 0) : AppCompatActivity(contentLayoutId), CoroutineScope by MainScope(),
    HttpStatusHandler {

    /**
     * Created on first access, with this activity as its context.
     */
    val serStore: ServiceStore by lazy { ServiceStore(this) }

    private var loadingDialog: RxDialogShapeLoading? = null

    fun observe(owner: LifecycleOwner, vm: PublicViewMode) {
        vm.observeStatus(owner, this)
    }

    open fun onStarted() {}

    override fun onStart() {
        super.onStart()
        onStarted()
    }

    fun showLoading(message: String, context: Context) {
        // The dialog is built once, from the first call's context; later calls only change its
        // message.
        val dialog = loadingDialog ?: RxDialogShapeLoading(context).also { loadingDialog = it }
        dialog.setMessage(message)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    fun hideLoading() {
        loadingDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    override fun onDestroy() {
        // Dismissed before super.onDestroy, while the window still exists; cancel() then stops
        // every coroutine launched in this scope.
        hideLoading()
        super.onDestroy()
        cancel()
    }
}
