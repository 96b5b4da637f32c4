package com.obrarel.techinspecao.data.repository

import com.obrarel.techinspecao.data.local.dao.InspecaoDao
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.domain.Bem
import com.obrarel.techinspecao.domain.Checklist
import com.obrarel.techinspecao.domain.Equipamento
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InspecaoRepository(
    private val dao: InspecaoDao,
) {
    /** Gancho opcional executado antes de preparar uma foto. */
    internal var antesDePrepararFoto: (() -> Unit)? = null

    /** Serializa as alterações locais das respostas. */
    private val alteracoes = Mutex()

    /** Cria as inspeções locais de cada checklist escolhido (um por template). */
    suspend fun criarInspecoes(
        checklists: List<Checklist>,
        bem: Bem,
        equipamento: Equipamento?,
        numeroViagem: String,
    ): List<Long> {
        require(checklists.isNotEmpty()) { "Escolha ao menos um checklist." }
        val dono = donoAtual()
        // The group id comes from the size of the list before duplicates are removed, so a single
        // checklist never gets one.
        val grupo = if (checklists.size > 1) UUID.randomUUID().toString() else null
        // Surrounding spaces are dropped and the result is capped at 40 characters, so "  V12  "
        // is stored as "V12".
        val viagem = numeroViagem.trim().take(40)
        return withContext(Dispatchers.IO) {
            val jaUsados = mutableSetOf<String>()
            // Keeps only the first checklist for each templateId, because add returns false for a
            // repeat, so duplicates create no second inspection.
            val entidades = checklists.filter { jaUsados.add(it.templateId) }.map { c ->
                InspecaoEntity(
                    uuid = UUID.randomUUID().toString(),
                    donoUid = dono,
                    versao = 0L,
                    templateId = c.templateId,
                    templateVersionId = c.versionId,
                    templateNome = c.nome,
                    bemId = bem.id,
                    bemNome = bem.nome,
                    equipamentoId = equipamento?.id,
                    equipamentoTag = equipamento?.let { "${it.tag} · ${it.nome}" },
                    titulo = c.nome,
                    numeroViagem = viagem,
                    definicaoJson = c.definicaoJson,
                    grupoUuid = grupo,
                )
            }
            dao.inserirTodas(entidades)
        }
    }

    fun grupo(id: Long): Flow<List<InspecaoEntity>> {
        return dao.observarGrupo(id)
    }
    fun respostasDe(ids: List<Long>): Flow<List<RespostaEntity>> = dao.observarRespostasDe(ids)

    suspend fun responder(
        inspecaoId: Long,
        itemKey: String,
        resposta: String,
        numero: String,
        texto: String,
        observacao: String,
    ): Unit = alteracoes.withLock {
        withContext(Dispatchers.IO) {
            verificarLocal(inspecaoId)
            dao.salvarResposta(
                RespostaEntity(
                    inspecaoId = inspecaoId,
                    itemKey = itemKey,
                    valor = resposta,
                    numero = numero,
                    texto = texto,
                    observacao = observacao,
                    atualizadoEm = Instant.now().toString(),
                    dirty = true,
                )
            )
        }
    }

    private suspend fun verificarLocal(inspecaoId: Long): InspecaoEntity {
        val inspecao = dao.obter(inspecaoId)
            ?: throw ApiException("Inspeção não encontrada.", status = 404)
        // Editing needs both the current owner and the situation "aberta". A missing inspection
        // fails earlier with 404.
        if (inspecao.donoUid != donoAtual() || inspecao.situacao != "aberta") {
            throw ApiException("Esta inspeção não está disponível para edição.", status = 403)
        }
        return inspecao
    }

    /** Para inspeção já enviada, confirma que o usuário ainda tem acesso de edição. */
    @Throws(ApiException::class)
    private suspend fun verificarEdicao(inspecaoId: Long) {
        val local = verificarLocal(inspecaoId)
        // An inspection with no serverId has not been sent, so the local check is enough.
        val serverId = local.serverId ?: return
        if (!acesso(serverId).podeEditar) {
            throw ApiException("Você não tem acesso para editar esta inspeção.", status = 403)
        }
    }
}
