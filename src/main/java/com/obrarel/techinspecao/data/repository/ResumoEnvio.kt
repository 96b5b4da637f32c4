/*
 * Summarizes a send attempt as sent and rejected counts plus a no-connection flag.
 */
package com.obrarel.techinspecao.data.repository

data class ResumoEnvio(
    val enviadas: Int,
    val comErro: Int,
    val semConexao: Boolean,
) {
    val mensagem: String
        get() = when {
            semConexao -> "Sem conexão: as inspeções continuam guardadas no aparelho e saem quando a internet voltar."
            comErro > 0 -> "$comErro inspeção(ões) recusada(s) pelo servidor. Abra cada uma para ver o motivo."
            enviadas > 0 -> "Tudo enviado ao Painel Nimbo."
            else -> "Nada pendente de envio."
        }
}
