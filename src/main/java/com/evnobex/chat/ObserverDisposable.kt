/*
 * Detaches the given observer from the owner's lifecycle when the Compose effect that returns this
 * result is disposed.
 */
package com.evnobex.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: PermanentRoomObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null owner, disposal does nothing.
        lifecycleOwner?.lifecycle?.removeObserver(observer)
    }
}
