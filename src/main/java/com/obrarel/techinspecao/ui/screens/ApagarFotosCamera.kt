package com.obrarel.techinspecao.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

/** Apaga as fotos da câmera ao sair da tela. */
class ApagarFotosCamera(
    private val daCamera: SnapshotStateList<File>,
) : DisposableEffectResult {
    override fun dispose() {
        // Only files listed in daCamera are deleted; the list keeps its entries.
        daCamera.forEach { it.delete() }
    }
}
