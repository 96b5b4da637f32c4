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
    suspend operator fun invoke(): Long {
        val dao = repository.dao
        // A fresh UUID is generated on every call. tipoNome falls back to the remote title when
        // there is no catalog or no checklist matches templateId.
        val inspecao = InspecaoEntity(
            uuid = UUID.randomUUID().toString(),
            dono = dono,
            remotoId = remota.id,
            revisaoImportada = revisao,
            numero = remota.numero,
            templateId = remota.templateId,
            versaoId = remota.versaoId.orEmpty(),
            tipoNome = catalogo?.checklists?.firstOrNull { it.templateId == remota.templateId }?.nome ?: remota.titulo,
            bemId = remota.bemId,
            bemNome = remota.bemNome,
            equipamentoId = remota.equipamentoId,
            equipamentoNome = remota.equipamentoNome,
            operador = remota.titulo,
            viagem = remota.viagem,
            versaoJson = versao.toString()
        )
        // The generated id ties the responses and photos below to this row, so the inspection must
        // be inserted before them.
        val id = dao.inserir(inspecao)
        for (i in 0 until respostas.length()) {
            val r = respostas.getJSONObject(i)
            // Whole numbers are stored without a decimal part, e.g. 12.0 becomes "12" and 12.5
            // stays "12.5"; a JSON null stays null.
            dao.salvarResposta(RespostaEntity(
                inspecaoId = id,
                itemKey = r.optString("item_key"),
                answer = r.textoOuNulo("answer"),
                numberValue = if (r.isNull("number_value")) null else r.optDouble("number_value").let { d ->
                    if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
                },
                textValue = r.textoOuNulo("text_value").orEmpty(),
                note = r.textoOuNulo("note").orEmpty(),
                answeredAt = r.textoOuNulo("answered_at") ?: Instant.now().toString(),
                false
            ))
        }
        // Downloaded photos are copied with the new local id; the list passed in is not changed.
        baixadas.forEach { dao.inserirFoto(it.copy(inspecaoId = id)) }
        return id
    }
}
