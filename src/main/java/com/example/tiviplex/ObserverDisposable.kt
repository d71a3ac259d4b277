/*
 * Disposal removes the given lifecycle observer from the activity. Nothing happens when the
 * activity is null.
 */
package com.example.tiviplex

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val activity: ComponentActivity?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.lifecycle?.removeObserver(observer)
    }
}
