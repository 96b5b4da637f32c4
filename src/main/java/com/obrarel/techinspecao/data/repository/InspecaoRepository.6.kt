package com.obrarel.techinspecao.data.repository

import com.obrarel.techinspecao.data.local.dao.InspecaoDao
import com.obrarel.techinspecao.data.local.entity.RespostaEntity
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.Filtro
import com.obrarel.techinspecao.data.remote.Servidor
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class InspecaoRepository(
    private val api: Servidor,
    private val dao: InspecaoDao,
) {

    /** Baixa respostas + fotos da versão do servidor para conferência. */
    suspend fun prepararRevisao(id: Long): RevisaoInspecao = withContext(Dispatchers.IO) {
        verificarEdicao(id)

        val entrevista = dao.obter(id)
            ?: throw IllegalStateException("Inspeção não encontrada.")
        val serverId = entrevista.serverId
            ?: throw IllegalStateException("A inspeção ainda não foi enviada.")
        val porId = listOf(Filtro("id", "eq", serverId))

        // The revision is read before the response and photo downloads, so a change made during
        // them shows up in the re-read below.
        val linhaRevisao = api.select("inspections", "edit_revision", porId)
            .optJSONObject(0)
        val revisao = linhaRevisao?.optLong("edit_revision", -1L) ?: -1L

        val porInspecao = listOf(Filtro("inspection_id", "eq", serverId))
        val linhasRespostas = api
            .select(
                table = "inspection_responses",
                columns = "item_key,answer,number_value,text_value,note,answered_at",
                filters = porInspecao,
            )
        val linhasFotos = api
            .select(
                table = "inspection_files",
                columns = "id,item_key,path,name,sha256,size_bytes,content_type",
                filters = porInspecao,
                order = "created_at",
            )
        val respostas = (0 until linhasRespostas.length()).map { indice ->
            val linha = linhasRespostas.getJSONObject(indice)
            // Server rows come in with dirty = false. A missing answered_at falls back to the
            // current instant, and null text or note becomes an empty string.
            RespostaEntity(
                inspecaoId = id,
                itemKey = linha.getString("item_key"),
                answer = linha.textoOuNulo("answer"),
                numberValue = linha.textoOuNulo("number_value"),
                textValue = linha.textoOuNulo("text_value").orEmpty(),
                note = linha.textoOuNulo("note").orEmpty(),
                answeredAtUtc = linha.textoOuNulo("answered_at") ?: Instant.now().toString(),
                dirty = false,
            )
        }
        val fotos = (0 until linhasFotos.length()).map { indice ->
            val linha = linhasFotos.getJSONObject(indice)
            // A blank or absent content_type falls back to image/jpeg.
            FotoConferida(
                serverId = linha.getString("id"),
                itemKey = linha.textoOuNulo("item_key"),
                path = linha.getString("path"),
                nome = linha.getString("name"),
                mimeType = linha.optString("content_type").ifBlank { "image/jpeg" },
                sha256 = linha.getString("sha256"),
            )
        }

        // first() takes only the current local answers, not later updates.
        val local = dao.observarRespostas(id).first()
        val fotosLocais = dao.fotos(id)

        // Revalida depois de todas as leituras: se a revisão no servidor mudou,
        // a conferência é abortada com conflito.
        val revisaoAtual = api.select("inspections", "edit_revision", porId)
            .optJSONObject(0)
            ?.optLong("edit_revision", -1L)
        // A negative first read means the row or its edit_revision was absent, and a null second
        // read means the same. Either case, or any change between the two reads, aborts with a 409
        // conflict.
        if (revisao < 0L || revisaoAtual == null || revisao != revisaoAtual) {
            throw ApiException(
                message = "A inspeção mudou durante a conferência. Tente novamente.",
                code = "inspection_conflict",
                status = 409,
            )
        }

        // snapshotLocalRevision takes the server revision read at the start, and only after it
        // matched the re-read.
        RevisaoInspecao(
            linhaId = id,
            snapshotLocalRevision = revisao,
            local = local,
            servidor = respostas,
            fotos = fotosLocais,
            servidorFotos = fotos,
        )
    }
}
