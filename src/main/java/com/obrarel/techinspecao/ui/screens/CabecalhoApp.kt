package com.obrarel.techinspecao.ui.screens

/** Ações e estado do cabeçalho do app. */
data class CabecalhoApp(
    val email: () -> String?,
    val onVoltarModulos: () -> Unit,
    val onSobre: () -> Unit,
    val onSair: () -> Unit,
    val onForcarAtualizacao: () -> Unit,
    val atualizando: Boolean,
)
