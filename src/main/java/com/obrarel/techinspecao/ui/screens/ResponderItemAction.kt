package com.obrarel.techinspecao.ui.screens

import com.obrarel.techinspecao.domain.Item
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

/**
 * Binds id and item.key, so callers pass only the answer fields.
 */
internal fun InspecaoViewModel.respondeItemAction(id: Long, item: Item) =
    { opcao: String?, detalhe: String?, texto: String, observacao: String ->
        responder(id, item.key, opcao, detalhe, texto, observacao)
    }
