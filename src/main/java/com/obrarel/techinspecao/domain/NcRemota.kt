package com.obrarel.techinspecao.domain

/** Uma não-conformidade remota. */
data class NcRemota(
    val numero: String,
    val item: String,
    val gravidade: String,
    val situacao: String,
    val prazo: String?,
    val descricao: String,
)
