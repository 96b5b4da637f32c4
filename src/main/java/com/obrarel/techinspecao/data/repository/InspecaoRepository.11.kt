package com.obrarel.techinspecao.data.repository

import androidx.room.withTransaction
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.Servidor
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class InspecaoRepository(private val db: AppDatabase) {

    private val api = Servidor
    private val dao = db.inspecaoDao()

    /**
     * Envia as respostas pendentes de uma inspeção.
     * Respostas já enviadas não voltam a sair. Conflito de edição (409) NÃO é
     * reenviado: as respostas em conflito continuam pendentes.
     */
    private suspend fun enviarRespostas(inicial: InspecaoEntity): Boolean {
        var inspecaoAtual = inicial
        var alterouEstado = false
        // At most two rounds per call, so responses left pending after the first round, or resent
        // after a duplicate reply, get one more attempt in the same sync.
        repeat(2) {
            val pend = dao.respostasPendentes(inspecaoAtual.id)
            // Returns whether an earlier round marked anything sent, so the result is false when
            // nothing was pending at the start.
            if (pend.isEmpty()) return alterouEstado
            // O mesmo lote_id é reusado no reenvio de uma tentativa perdida.
            val lote = inspecaoAtual.loteId ?: UUID.randomUUID().toString().also {
                dao.definirLote(inspecaoAtual.id, it)
            }
            val payload = JSONArray(pend.map {
                JSONObject()
                    .put("key", it.itemKey)
                    .put("answer", it.resposta ?: JSONObject.NULL)
                    .put("number_value", it.numero ?: JSONObject.NULL)
                    .put("text_value", it.texto)
                    .put("note", it.observacao)
                    .put("answered_at", it.respondidaEm)
            })
            val params = JSONObject()
                .put("p_inspection_id", inspecaoAtual.serverId)
                .put("p_batch_id", lote)
                .put("p_responses", payload)
                .put("p_revision", inspecaoAtual.serverRevision ?: JSONObject.NULL)
            // Any malformed reply throws before local writes, so the batch id stays saved for the
            // retry.
            val resp = api.rpc("save_inspection_responses_checked", params) as? JSONObject
                ?: throw ApiException(
                    "O servidor não confirmou o envio das respostas.",
                    "invalid_response",
                    502,
                )
            val conflicts = resp.optJSONArray("conflicts")
                ?: throw ApiException(
                    "O servidor não informou os conflitos das respostas.",
                    "invalid_response",
                    502,
                )
            // A missing or negative revision counts as unconfirmed.
            val rev = resp.optLong("revision", -1L).takeIf { it >= 0L }
                ?: throw ApiException(
                    "O servidor não confirmou a revisão da inspeção.",
                    "invalid_response",
                    502,
                )

            // A duplicate marks nothing sent. The batch id is cleared, so the next round resends
            // the pending responses under a fresh id with the new revision.
            if (resp.optBoolean("duplicate")) {
                db.withTransaction {
                    dao.definirRevisao(inspecaoAtual.id, rev)
                    dao.definirLote(inspecaoAtual.id, null)
                }
                // A revisão atualizada entra no próximo envio deste mesmo sync.
                inspecaoAtual = dao.obter(inspecaoAtual.id) ?: return true
                return@repeat
            }

            // Conflito por resposta: grava a revisão, limpa o lote e deixa na
            // fila só os itens em conflito.
            val keysEnviadas = pend.map { it.itemKey }.toSet()
            val conflitando = buildSet {
                for (idx in 0 until conflicts.length()) {
                    // A conflict entry that is not an object, or whose key was not in this batch,
                    // rejects the whole reply.
                    val conflitingKey = conflicts.optJSONObject(idx)
                        ?.optString("key")
                        ?.takeIf { it in keysEnviadas }
                        ?: throw ApiException(
                            "O servidor informou um conflito inválido.",
                            "invalid_response",
                            502,
                        )
                    add(conflitingKey)
                }
            }
            // Revision, batch clearing and sent marks commit together or not at all.
            db.withTransaction {
                dao.definirRevisao(inspecaoAtual.id, rev)
                dao.definirLote(inspecaoAtual.id, null)
                for (r in pend) {
                    if (r.itemKey !in conflitando) {
                        dao.marcarEnviada(inspecaoAtual.id, r.itemKey, r.respondidaEm)
                    }
                }
            }
            // A revisão nova entra no próximo envio deste mesmo sync.
            inspecaoAtual = dao.obter(inspecaoAtual.id) ?: return true
            // Itens em conflito interrompem o envio.
            if (conflitando.isNotEmpty()) {
                // Thrown after the commit, so responses without conflict stay marked sent.
                throw ApiException(
                    "Há respostas alteradas em outro aparelho. Elas continuam pendentes; confira a inspeção no Painel Acme antes de corrigir e reenviar.",
                    "inspection_conflict",
                    409,
                )
            }
            alterouEstado = true
        }
        return alterouEstado
    }

}
