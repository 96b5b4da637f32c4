package com.obrarel.techinspecao.stubs

import java.util.Base64
import org.json.JSONObject

/**
 * Substituto da central de chamados (https://tickets.example): POST /api/tickets com o token da
 * sessão do app (Authorization: Bearer) guarda o chamado e devolve {protocol}; sem token válido,
 * ou com o chamado incompleto, o erro no formato da central ({error, code}).
 */
internal object CentralSubstituta {
    fun atender(e: Estado, p: Pedido): Resposta {
        if (p.metodo != "POST") return erro(405, "Método não aceito.", "method_not_allowed")
        val c = GoTrueSubstituto.chamador(e, p.token)
            ?: return erro(401, "Entre no aplicativo para abrir um chamado.", "unauthorized")
        val ch = p.json()
        val anexos = ch.optJSONArray("attachments")?.lista().orEmpty()
        when {
            ch.optString("type") !in setOf("problem", "question", "improvement", "service") ||
                ch.optString("module").isBlank() || ch.optString("urgency") !in setOf("normal", "low", "high", "down") ->
                return erro(400, "Tipo, módulo ou urgência inválidos.", "invalid_ticket")
            ch.optString("subject").trim().length !in 3..150 || ch.optString("description").trim().length !in 10..5000 ->
                return erro(400, "Assunto ou descrição fora do tamanho.", "invalid_ticket")
            anexos.size > 3 || anexos.sumOf { Base64.getDecoder().decode(it.optString("data")).size } > 3 * 1024 * 1024 ->
                return erro(413, "Anexos acima do limite.", "payload_too_large")
        }
        val protocolo = "CH-${Estado.agora().take(4)}-${(++e.numeroChamado).toString().padStart(6, '0')}"
        e.chamados += JSONObject(ch.toString()).put("protocol", protocolo).put("user_id", c.id)
        return json(201, JSONObject().put("protocol", protocolo))
    }

    private fun erro(status: Int, mensagem: String, codigo: String) =
        json(status, JSONObject().put("error", mensagem).put("code", codigo))
}
