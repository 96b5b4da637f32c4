package com.obrarel.techinspecao.ui.viewmodel

import kotlinx.coroutines.flow.first

/**
 * Returns collected warnings joined by newlines; aoConcluir runs only when every id succeeded,
 * including for an empty list.
 */
suspend fun concluirInspecoes(
    ids: List<Long>,
    model: InspecaoViewModel,
    resumo: String,
    aoConcluir: () -> Unit,
): String {
    val avisos = mutableListOf<String>()
    var falha: Throwable? = null
    var falhaId = 0L
    // Stops at the first failure; earlier warnings are kept in the result
    for (id in ids) {
        val resultado = model.repository.concluir(id, resumo)
        if (resultado.isFailure) {
            falha = resultado.exceptionOrNull()
            falhaId = id
            break
        }
        resultado.getOrNull()?.let(avisos::add)
    }
    return if (falha == null) {
        aoConcluir()
        avisos.joinToString("\n")
    } else {
        val titulo = model.repository.inspecao(falhaId).first()?.titulo
        val mensagem = falha.message ?: "Não foi possível concluir."
        // The title prefix is added only when several ids were requested, so a single failure
        // shows just the message.
        val prefixo = if (ids.size > 1 && titulo != null) "$titulo: " else ""
        (avisos + "$prefixo$mensagem").joinToString("\n")
    }
}
