package com.obrarel.techinspecao.data.repository

import android.content.Context
import androidx.room.withTransaction
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.local.dao.InspecaoDao
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.Filtro
import com.obrarel.techinspecao.data.remote.Servidor
import com.obrarel.techinspecao.domain.Catalogo
import com.obrarel.techinspecao.domain.InspecaoRemota
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class InspecaoRepository(
    private val db: AppDatabase,
    private val api: Servidor,
    private val context: Context,
    private val dao: InspecaoDao,
    private val catalogo: Flow<Catalogo>,
) {

    /**
     * Traz uma inspeção em andamento do Ops para este aparelho, junto com todas as suas
     * fotos (baixadas do servidor), e devolve o id local. Só continua quem tem permissão
     * de edição. A revisão de edição é conferida de novo depois da leitura: se mudou no
     * meio do carregamento, dá conflito.
     */
    suspend fun continuarNoAparelho(remota: InspecaoRemota): Long = withContext(Dispatchers.IO) {
        val dono = donoAtual()
        // An empty result makes optJSONObject(0) null, which becomes a 404.
        val linha = api.select(
            "inspections",
            select = "status,started_by,edit_revision",
            filtros = listOf(Filtro("id", "eq", remota.id)),
        ).optJSONObject(0)
            ?: throw ApiException("Inspeção não encontrada no Obrarel Ops.", null, 404)
        if (linha.optString("status") != "in_progress") {
            throw ApiException(
                "Esta inspeção não está mais em andamento: só dá para consultar.", null, 409,
            )
        }
        val aCesso = acesso(remota.id)
        if (!aCesso.podeEditar) {
            throw ApiException(
                "Peça acesso a quem começou a inspeção ou a um administrador.", null, 403,
            )
        }
        // An inspection already imported for this owner returns its existing local id without
        // refetching. This check comes after the status and access checks, so those still apply.
        dao.porServerId(remota.id, dono)?.let { return@withContext it.id }

        val versaoId = remota.versaoId ?: ""
        val checklist = api.select(
            "inspection_template_versions", "definition", listOf(Filtro("id", "eq", versaoId)),
        ).optJSONObject(0)?.optJSONObject("definition")
            ?: throw ApiException(
                "O checklist desta inspeção não está disponível para você.", null, 403,
            )
        val filtroInspecao = listOf(Filtro("inspection_id", "eq", remota.id))
        val respostas = api.select(
            "inspection_responses", "item_key,answer,number_value,text_value,note,answered_at",
            filtroInspecao,
        )
        val arquivos = api.select(
            "inspection_files", "id,item_key,path,name,sha256,size_bytes,content_type",
            filtroInspecao, order = "created_at",
        )
        val revisao = linha.optLong("edit_revision", -1)
        val confirmacao = api.select(
            "inspections", "edit_revision", listOf(Filtro("id", "eq", remota.id)),
        ).optJSONObject(0)
        // The revision read first is compared with a fresh read taken after responses and files
        // were fetched, so a mid-load edit is caught. A missing revision (-1 default) or a
        // vanished row counts as a conflict too.
        if (revisao < 0 || confirmacao == null || confirmacao.optLong("edit_revision", -1) != revisao) {
            throw ApiException(
                "A inspeção mudou enquanto era carregada. Tente novamente.",
                "inspection_conflict",
                409,
            )
        }

        // Baixa as fotos e lê o catálogo antes da transação de gravação.
        val pastaFotos = File(context.filesDir, "fotos").apply { mkdirs() }
        val registros = mutableListOf<FotoEntity>()
        for (i in 0 until arquivos.length()) {
            val da = arquivos.getJSONObject(i)
            // Files without an item_key are skipped and never downloaded.
            val itemKey = da.textoOuNulo("item_key") ?: continue
            // A blank content type defaults to JPEG, and any type other than PNG is saved with a
            // .jpg extension.
            val mime = da.optString("content_type").ifBlank { "image/jpeg" }
            val ext = if (mime == "image/png") "png" else "jpg"
            // A random UUID name keeps downloaded files from colliding with existing ones.
            val destino = File(pastaFotos, "${UUID.randomUUID()}.$ext")
            destino.writeBytes(api.lerArquivo(da.optString("path")))
            // inspecaoId 0 is a placeholder, replaced with the generated local id when inserted.
            // uploaded is true because the file already exists on the server.
            registros += FotoEntity(
                inspecaoId = 0L,
                itemKey = itemKey,
                localPath = destino.absolutePath,
                name = da.optString("name"),
                contentType = mime,
                sizeBytes = destino.length(),
                sha256 = da.optString("sha256"),
                uploaded = true,
                remoteFileId = da.optString("id"),
                remotePath = da.optString("path"),
            )
        }
        val catalogoVigente = getCatalogo().first()

        // The inspection, responses and photos are inserted together or not at all. Network
        // downloads and the catalog read happen before, so the transaction does no I/O.
        db.withTransaction {
            // startedAt records when the inspection was imported onto this device.
            val agora = System.currentTimeMillis()
            val inspecao = InspecaoEntity(
                licencaId = remota.licencaId,
                tipoEquipamentoId = remota.tipoEquipamentoId,
                tipoPlanoId = remota.tipoPlanoId,
                templateVersionId = remota.versaoId,
                inspectorId = remota.inspectorId,
                equipmentUnitId = remota.unidadeId,
                docvalidDeviceId = remota.dispositivoId,
                tenantId = remota.tenantId,
                serverId = remota.id,
                serverCreatedAt = remota.criadaEm,
                serverEditRevision = revisao,
                eventoId = remota.eventoId,
                machineHourAtStart = remota.machineHourAtStart,
                inspectionType = remota.tipo,
                equipamentoNome = remota.equipamentoNome,
                planoNome = remota.planoNome,
                inspecaoDefinitionJson = checklist.toString(),
                startedAt = agora,
                ownerKey = dono,
            )
            // Responses and photos need this generated id, so the inspection row is inserted
            // first.
            val localId = dao.inserirInspecao(inspecao)
            dao.inserirRespostas(
                catalogoVigente.respostasDoChecklist(checklist, respostas).map { r ->
                    r.copy(inspecaoId = localId, ownerKey = dono)
                },
            )
            if (registros.isNotEmpty()) {
                dao.inserirFotos(registros.map { it.copy(inspecaoId = localId, ownerKey = dono) })
            }
            localId
        }
    }

    /**
     * Baixa do servidor o conteúdo do arquivo em [caminho].
     */
    suspend fun fotoNoServidor(caminho: String): ByteArray =
        withContext(Dispatchers.IO) { api.lerArquivo(caminho) }
}
