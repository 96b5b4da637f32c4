package com.obrarel.techinspecao.data.repository

import com.obrarel.techinspecao.data.local.entity.CacheEntity
import com.obrarel.techinspecao.domain.Catalogo
import com.obrarel.techinspecao.domain.CatalogoParser
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/** Converte cada entrada do cache em catálogo; entrada ausente ou JSON inválido emite null. */
class CatalogoCollector<T>(
    private val collector: FlowCollector<Catalogo?>,
    private val repository: InspecaoRepository,
) : FlowCollector<CacheEntity?> {
    override suspend fun emit(value: CacheEntity?) {
        // A missing cache entry emits null without trying to parse.
        val catalogo = value?.let { entidade ->
            runCatching {
                // A malformed cached JSON is turned into null instead of ending the flow.
                CatalogoParser.catalogo(JSONObject(entidade.json), entidade.atualizadoEm)
            }.getOrNull()
        }
        collector.emit(catalogo)
    }
}
