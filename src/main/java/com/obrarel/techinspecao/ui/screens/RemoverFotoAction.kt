package com.obrarel.techinspecao.ui.screens

import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

/**
 * The returned function calls removerFoto on this same view model.
 */
internal fun InspecaoViewModel.removerFotoAction(): (FotoEntity) -> Unit = this::removerFoto
