/*
 * Resumes a suspended coroutine successfully with whatever result the activity returns, bridging
 * activity results into coroutine code.
 */
package com.galdalio.clash.act

import androidx.activity.result.ActivityResultCallback
import kotlin.Result
import kotlin.coroutines.Continuation

internal class ResultContinuationCallback(private val continuation: Continuation<Any?>) :
    ActivityResultCallback<Any?> {
        override fun onActivityResult(result: Any?) {
            continuation.resumeWith(Result.success(result))
        }
    }
