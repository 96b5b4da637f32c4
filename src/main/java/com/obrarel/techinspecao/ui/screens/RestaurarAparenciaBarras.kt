package com.obrarel.techinspecao.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** Volta as barras de status e de navegação à aparência clara ao sair da tela. */
class RestaurarAparenciaBarras(
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    /**
     * Light appearance means dark icons on both bars; a null controller leaves the bars untouched.
     */
    override fun dispose() {
        controller?.isAppearanceLightStatusBars = true
        controller?.isAppearanceLightNavigationBars = true
    }
}
