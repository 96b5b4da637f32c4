package com.obrarel.techinspecao.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private class InspecaoRepositoryTotalInspecoesFlatMapLatest1(private val repository: InspecaoRepository) {
    suspend operator fun invoke(collector: FlowCollector<Int>, cpf: String?) {
            // With no CPF the total is a fixed 0 rather than a count of stored inspections.
            collector.emitAll(if (cpf == null)
                kotlinx.coroutines.flow.flowOf<kotlin.Int>(0)
            else
                repository.dao.contar(cpf))
        }
}
