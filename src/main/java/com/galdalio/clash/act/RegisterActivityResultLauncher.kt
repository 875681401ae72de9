/*
 * Suspends the caller until an activity result arrives: it registers the contract under the given
 * key, runs the launch hook, then starts the launcher and resumes with the raw result.
 */
package com.galdalio.clash.act

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import com.galdalio.clash.util.ActivityResultLifecycle
import kotlin.coroutines.suspendCoroutine

suspend fun RegisterActivityResultLauncher(
    activity: ComponentActivity,
    key: String,
    contract: ActivityResultContract<Any?, Any?>,
    input: Any?,
    lifecycleOwner: ActivityResultLifecycle,
    launch: () -> Unit
): Any? =
    suspendCoroutine<Any?> { continuation ->
        val callback = ResultContinuationCallback(continuation)
        val launcher = activity.activityResultRegistry.register(
            key,
            lifecycleOwner,
            contract,
            callback
        )
        // The hook runs before the launcher starts, so anything it does happens before the result
        // is requested.
        launch.invoke()
        launcher.launch(input)
    }
