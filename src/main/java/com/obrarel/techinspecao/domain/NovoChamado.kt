package com.obrarel.techinspecao.domain

import android.net.Uri

/**
 * Um chamado novo: tipo, módulo, urgência, assunto, descrição,
 * diagnóstico, e até três fotos.
 */
data class NovoChamado(
    val tipo: String,
    val modulo: String,
    val urgencia: String,
    val assunto: String,
    val descricao: String,
    val diagnostico: String,
    val fotos: List<Uri> = emptyList(),
) {
    /**
     * A mensagem de erro amigável, ou null se estiver tudo certo.
     */
    fun problema(): String? {
        // Checks run in this order and only the first failing one is returned, so the user sees
        // one message at a time.
        if (tipo !in TIPOS_CHAMADO) return "Escolha o tipo do chamado."
        if (modulo !in MODULOS_CHAMADO) return "Escolha o módulo do chamado."
        if (urgencia !in URGENCIAS_CHAMADO) return "Escolha a urgência do chamado."
        // Lengths are counted after trimming, so a subject of only spaces fails the
        // three-character minimum.
        if (assunto.trim().length < ASSUNTO_MINIMO) return "Escreva o assunto do chamado."
        if (assunto.trim().length > ASSUNTO_MAXIMO) return "O assunto passa de 150 caracteres."
        if (descricao.trim().length < DESCRICAO_MINIMA) return "Descreva o que aconteceu (pelo menos 10 caracteres)."
        if (descricao.trim().length > DESCRICAO_MAXIMA) return "A descrição passa de 5000 caracteres."
        if (fotos.size > LIMITE_FOTOS_CHAMADO) return "Anexe no máximo 3 fotos."
        return null
    }
}
