package com.obrarel.techinspecao.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Remove o observador do ciclo de vida quando o efeito sai da composição.
 */
private class AppNavHostOnDispose(
    private val ciclo: Lifecycle,
    private val observador: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without removal, the lifecycle keeps a reference to the observer after the effect leaves
        // composition.
        ciclo.removeObserver(observador)
    }
}
