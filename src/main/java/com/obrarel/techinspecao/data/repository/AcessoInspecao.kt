/*
 * Holds inspection access rights; only podeEditar is required, management defaults to false and
 * the people list to empty.
 */
package com.obrarel.techinspecao.data.repository

data class AcessoInspecao(
    val podeEditar: Boolean,
    val podeGerenciar: Boolean = false,
    val pessoas: List<PessoaAcesso> = emptyList()
)
