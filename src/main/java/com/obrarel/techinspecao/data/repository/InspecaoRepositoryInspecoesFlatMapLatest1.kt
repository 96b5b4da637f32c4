package com.obrarel.techinspecao.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private class InspecaoRepositoryInspecoesFlatMapLatest1(private val repository: InspecaoRepository) {
    suspend operator fun invoke(collector: FlowCollector<List<InspecaoListaItem>>, cpf: String?) {
            // With no CPF this emits one empty list instead of querying, so collectors still get a
            // value.
            collector.emitAll(if (cpf == null)
                kotlinx.coroutines.flow.flowOf<kotlin.collections.List<InspecaoListaItem>>(emptyList<InspecaoListaItem>())
            else
                repository.dao.listar(cpf))
        }
}
