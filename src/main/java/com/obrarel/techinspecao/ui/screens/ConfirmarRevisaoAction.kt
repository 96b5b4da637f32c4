package com.obrarel.techinspecao.ui.screens

import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

/**
 * Calls confirmarRevisao on this view model and does nothing else.
 */
internal fun InspecaoViewModel.confirmarRevisaoAction() { confirmarRevisao() }
