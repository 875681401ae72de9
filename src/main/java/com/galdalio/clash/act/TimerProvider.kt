/*
 * Supplies a new Timer on each call through a shared singleton instance.
 */
package com.galdalio.clash.act

import java.util.Timer

class TimerProvider : () -> Timer {
    companion object {
        val INSTANCE = TimerProvider()
    }

    override fun invoke(): Timer {
        return Timer()
    }
}
