/*
 * Builds a local inspection from a remote one, then saves each remote response row and each
 * already-downloaded photo under the new local id. The inspection insert must come first, because
 * its returned id becomes the foreign key for every response and photo. The call returns that id.
 */
package com.obrarel.techinspecao.data.repository

import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity
import com.obrarel.techinspecao.domain.Catalogo
import com.obrarel.techinspecao.domain.InspecaoRemota
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Cria a cópia local de uma inspeção remota, com suas respostas e as fotos já baixadas.
internal class InspecaoContinuarNoAparelho(
    private val repository: InspecaoRepository,
    private val dono: String,
    private val remota: InspecaoRemota,
    private val revisao: Long,
    private val catalogo: Catalogo?,
    private val versao: JSONObject,
    private val respostas: JSONArray,
    private val baixadas: List<FotoEntity>
) {
    /**
     * Each call creates a new local inspection, even for the same remote inspection.
     */
    suspend operator fun invoke(): Long {
        val dao = repository.dao
        // A fresh UUID is generated on every call. checklistNome falls back to the remote title when
        // there is no catalog or no checklist matches templateId.
        val inspecao = InspecaoEntity(
            clientId = UUID.randomUUID().toString(),
            donoUid = dono,
            serverId = remota.id,
            serverRevision = revisao,
            numero = remota.numero,
            templateId = remota.templateId,
            versionId = remota.versaoId.orEmpty(),
            checklistNome = catalogo?.checklists?.firstOrNull { it.templateId == remota.templateId }?.nome ?: remota.titulo,
            bemId = remota.bemId,
            bemNome = remota.bemNome,
            equipamentoId = remota.equipamentoId,
            equipamentoNome = remota.equipamentoNome,
            titulo = remota.titulo,
            numeroViagem = remota.viagem,
            definicaoJson = versao.toString()
        )
        // Every RespostaEntity and photo below points at this id, so they cannot be written before
        // this insert.
        val id = dao.inserir(inspecao)
        for (i in 0 until respostas.length()) {
            val r = respostas.getJSONObject(i)
            // A JSON null or absent number_value gives null. Whole values drop their decimals (3.0
            // becomes "3", while 2.5 stays "2.5"). Missing text and note become empty strings, and
            // a missing answered_at takes the current instant.
            dao.salvarResposta(RespostaEntity(
                inspecaoId = id,
                itemKey = r.optString("item_key"),
                resposta = r.textoOuNulo("answer"),
                numero = if (r.isNull("number_value")) null else r.optDouble("number_value").let { d ->
                    if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
                },
                texto = r.textoOuNulo("text_value").orEmpty(),
                observacao = r.textoOuNulo("note").orEmpty(),
                respondidaEm = r.textoOuNulo("answered_at") ?: Instant.now().toString(),
                false
            ))
        }
        // Only inspecaoId is replaced on each downloaded photo. Its other fields are kept as they
        // are.
        baixadas.forEach { dao.inserirFoto(it.copy(inspecaoId = id)) }
        return id
    }
}
