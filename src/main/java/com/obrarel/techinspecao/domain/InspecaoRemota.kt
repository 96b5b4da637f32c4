/*
 * Immutable inspection record that keeps its start, completion and closing times as nullable
 * strings, with result, score, version and correction all optional.
 */
package com.obrarel.techinspecao.domain

/**
 * The last five properties have defaults, so constructor calls may leave them out, while equals,
 * hashCode and copy still include them.
 */
data class InspecaoRemota(
    val id: String,
    val numero: String,
    val titulo: String,
    val viagem: String,
    val situacao: String,
    val resultado: String?,
    val pontuacao: Double?,
    val pararTrabalho: Boolean,
    val bemNome: String,
    val equipamentoNome: String?,
    val iniciadaEm: String?,
    val concluidaEm: String?,
    val encerradaEm: String?,
    val versaoId: String?,
    val resumo: String,
    val correcao: String?,
    val templateId: String = "",
    val bemId: String = "",
    val equipamentoId: String? = null,
    val iniciadaPor: String? = null,
    val clientId: String? = null
)
