package com.obrarel.techinspecao.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import org.json.JSONObject

private class InspecaoRepositorySpecialFlatMapLatest1(private val repository: InspecaoRepository) {
    suspend operator fun invoke(collector: FlowCollector<JSONObject?>, cpf: String?) {
            // A null CPF yields a single null instead of observing the cache.
            collector.emitAll(if (cpf == null)
                kotlinx.coroutines.flow.flowOf<org.json.JSONObject?>(null)
            else
                repository.cache.observar(InspecaoRepository.chaveCatalogo(cpf)).map {
                    // A missing cache entry maps to null; otherwise its json text is parsed and
                    // throws if invalid.
                    it?.let { JSONObject(it.json) }
                })
        }
}
