package com.obrarel.techinspecao.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Sem rascunho emite lista vazia; senão repassa os itens do rascunho vindos do DAO. */
suspend fun InspecaoRepository.comRascunhoTransform(
    collector: FlowCollector<List<OrfaoRascunho>>,
    rascunho: String?,
) {
    // This suspends while the DAO flow is active. With no draft, it emits one empty list and
    // returns.
    collector.emitAll(
        rascunho?.let { dao.comRascunho(it) } ?: flowOf(emptyList()),
    )
}
