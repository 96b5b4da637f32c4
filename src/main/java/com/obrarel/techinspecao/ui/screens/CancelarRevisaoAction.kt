package com.obrarel.techinspecao.ui.screens

import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

/**
 * Calls cancelarRevisao on this view model and does nothing else.
 */
internal fun InspecaoViewModel.cancelarRevisaoAction() { cancelarRevisao() }
