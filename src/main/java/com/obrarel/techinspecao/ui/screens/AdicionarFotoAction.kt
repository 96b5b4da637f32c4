package com.obrarel.techinspecao.ui.screens

import android.net.Uri
import com.obrarel.techinspecao.domain.Item
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

/**
 * Binds id and item.key; depois is passed unchanged to adicionarFoto.
 */
internal fun InspecaoViewModel.adicionarFotoAction(id: Long, item: Item) =
    { uri: Uri, depois: () -> Unit -> adicionarFoto(id, item.key, uri, depois) }
