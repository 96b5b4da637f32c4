package com.obrarel.techinspecao.domain

/** A resposta remota de um item da vistoria. */
data class RespostaRemota(
    val resposta: String?,
    val numero: Double?,
    val texto: String?,
    val observacao: String,
)
