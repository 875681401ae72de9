package com.galdalio.clash.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A one-shot lifecycle for registering an activity-result launcher outside the usual lifecycle:
 * CREATED while the block registers, STARTED once the block calls onLaunched() (so the result can
 * be delivered), DESTROYED after the block (so the launcher unregisters). Main thread only.
 */
class ActivityResultLifecycle : LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry

    suspend fun <T> use(block: suspend (lifecycle: ActivityResultLifecycle, onLaunched: () -> Unit) -> T): T {
        registry.currentState = Lifecycle.State.CREATED
        try {
            return block(this) {
                registry.currentState = Lifecycle.State.STARTED
            }
        } finally {
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
