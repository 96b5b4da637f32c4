package com.obrarel.techinspecao.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private class InspecaoRepositoryPendentesFlatMapLatest1(private val repository: InspecaoRepository) {
    suspend operator fun invoke(collector: FlowCollector<Int>, cpf: String?) {
            // Without a CPF the pending count is a fixed 0 rather than a database query.
            collector.emitAll(if (cpf == null)
                kotlinx.coroutines.flow.flowOf<kotlin.Int>(0)
            else
                repository.dao.contarPendentes(cpf))
        }
}
