package com.obrarel.techinspecao.data.repository

import com.obrarel.techinspecao.data.local.dao.InspecaoDao
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.Servidor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

class InspecaoRepository(
    private val api: Servidor,
    private val dao: InspecaoDao,
) {

    // Serializa o envio ao servidor: impede que duas sincronizações da mesma
    // inspeção rodem ao mesmo tempo.
    private val envio = Mutex()
    // Bloqueio das alterações; a conclusão o segura junto com o de envio.
    private val alteracoes = Mutex()

    companion object {
        val RESULTADOS = mapOf(
            "approved" to "Aprovada",
            "conditional" to "Aprovada com ressalvas",
            "rejected" to "Reprovada",
            "inconclusive" to "Inconclusiva",
        )

        internal fun chaveCatalogo(uid: String) = "catalogo:$uid"
    }

    // ── Conclusão ────────────────────────────────────────────────────────────────────────────

    // Envia o que estiver pendente, confere que nada ficou sem enviar e conclui no servidor,
    // com os bloqueios de alterações e de envio segurados.
    suspend fun concluir(id: Long, resumo: String): Result<String> = runCatching {
        // Takes alteracoes before envio. Any other path that holds both must lock them in the same
        // order, or the two can deadlock.
        alteracoes.withLock { envio.withLock { withContext(Dispatchers.IO) {
        val inicial = dao.obter(id) ?: error("Inspeção não encontrada.")
        enviar(inicial)
        // Completion is refused if anything is still pending after the send, so the server never
        // concludes on partial data.
        if (dao.respostasPendentes(id).isNotEmpty() || dao.fotosPendentes(id).isNotEmpty()) {
            error("Ainda há respostas ou fotos sem enviar. Tente de novo.")
        }
        // Relê a inspeção para usar a revisão salva depois do envio.
        val entity = dao.obter(id) ?: error("Inspeção não encontrada.")
        // A reply that is not an object is read as empty, and the fields below fall back to their
        // defaults.
        val r = (api.rpc("complete_inspection_checked", JSONObject()
            .put("p_inspection_id", entity.serverId)
            .put("p_revision", entity.serverRevision ?: JSONObject.NULL)
            .put("p_payload", JSONObject()
                .put("summary", resumo.trim())
                .put(
                    "declaration",
                    "Declaro que realizei esta inspeção e que as respostas, medições e fotos registradas correspondem ao que verifiquei.",
                ),
            ),
        ) as? JSONObject ?: JSONObject())
        val resultado = r.optString("result")
        dao.marcarConcluida(id, resultado)
        // Após a conclusão, o rascunho é apagado do aparelho.
        dao.apagarRascunho(id)
        // Unknown result codes are shown as received.
        val partes = mutableListOf("Inspeção ${entity.numero.orEmpty()} concluída: ${RESULTADOS[resultado] ?: resultado}")
        // Uses a Brazilian decimal comma, e.g. 92.0 gives "pontuação 92,0%".
        if (!r.isNull("score")) partes += "pontuação ${"%.1f".format(Locale("pt", "BR"), r.optDouble("score"))}%"
        val ncs = r.optInt("nonconformities")
        if (ncs > 0) partes += "$ncs não conformidade(s) aberta(s) para tratamento"
        partes.joinToString(", ") + "."
        } } }
    }.recoverCatching { erro ->
        // Revisão desatualizada: esquece a revisão salva.
        if (erro is ApiException && (erro.code == "P1001" || erro.code == "inspection_conflict")) {
            // Only these two conflict codes clear the stored revision, so the next attempt sends a
            // null revision.
            dao.definirRevisao(id, null)
        }
        // Always fails: network errors get the connectivity message and every other error is
        // rewrapped with its own message.
        throw (if (erro is IOException)
            IllegalStateException("Sem conexão: para concluir e assinar, o celular precisa de internet.")
        else IllegalStateException(erro.message ?: "Não foi possível concluir."))
    }
}
