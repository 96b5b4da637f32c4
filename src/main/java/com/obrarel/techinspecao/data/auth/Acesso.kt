package com.obrarel.techinspecao.data.auth

/**
 * O que vem depois de autorizar:
 * - [Liberado] — sessão no nível aal2 e empresa ativa → acesso concedido.
 * - [Autenticador] — conta já tem autenticador verificado; pede o código.
 * - [Cadastro] — info para cadastrar o aplicativo de autenticação.
 */
sealed interface Acesso {
    data object Liberado : Acesso
    data class Autenticador(val fatorId: String) : Acesso
    /**
     * chave and endereco come from the new factor's totp object; missing fields become empty
     * strings.
     */
    data class Cadastro(
        val fatorId: String,
        /** Chave para digitação manual. */
        val chave: String,
        /** Endereço do autenticador (uri). */
        val endereco: String,
    ) : Acesso
}
