package com.obrarel.techinspecao.data.repository

import android.content.Context
import androidx.room.withTransaction
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.local.dao.InspecaoDao
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.Filtro
import com.obrarel.techinspecao.data.remote.Servidor
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InspecaoRepository(
    private val context: Context,
    private val dao: InspecaoDao,
    private val db: AppDatabase,
    private val catalogo: CatalogoRepository,
    private val api: Servidor,
) {
    private val envio = Mutex()
    private val alteracoes = Mutex()

    // Checks that neither the local data nor the server revision changed since the review,
    // downloads the server photos not yet stored locally and saves everything in one transaction.
    suspend fun confirmarRevisao(revisao: RevisaoInspecao) {
        // Both locks are held for the whole check and save, so no local edit or upload can run in
        // between. Taking them in another order elsewhere could deadlock.
        alteracoes.withLock {
            envio.withLock {
            withContext(Dispatchers.IO) {
                verificarEdicao(revisao.inspecaoId)
                val inspecao = dao.obter(revisao.inspecaoId)
                    ?: throw IllegalStateException("Inspeção não encontrada.")
                val serverId = inspecao.serverId
                    ?: throw IllegalStateException("A inspeção ainda não foi enviada.")
                // Compared as sets, so a different order or duplicate rows do not count as a
                // change.
                val locaisAgora = dao.observarRespostas(inspecao.id).first().toSet()
                if (locaisAgora != revisao.locais.toSet()) {
                    throw ApiException(
                        "As alterações locais mudaram. Confira novamente.",
                        "inspection_conflict",
                        409,
                    )
                }
                val fotosLocaisAgora = dao.fotos(inspecao.id)
                if (fotosLocaisAgora.toSet() != revisao.fotosLocais.toSet()) {
                    throw ApiException(
                        "As alterações locais mudaram. Confira novamente.",
                        "inspection_conflict",
                        409,
                    )
                }
                // Pairs a sent local photo by idServidor when it has one. Otherwise it pairs by
                // itemKey plus a case-insensitive sha256 match.
                val enviadas = revisao.fotosLocais
                    .filter { it.enviada }
                    .mapNotNull { local ->
                        revisao.fotosServidor.firstOrNull { remota ->
                            local.idServidor?.equals(remota.id) ?: (
                                local.itemKey == remota.itemKey &&
                                    local.sha256.equals(remota.sha256, ignoreCase = true)
                                )
                        }?.let { local to it }
                    }
                val pareadas = enviadas.map { it.second.id }.toSet()
                // Server photos without an itemKey, or already paired with a local photo, are not
                // downloaded.
                val novas = revisao.fotosServidor
                    .filter { remota -> remota.itemKey != null && remota.id !in pareadas }
                    .map { remota -> remota to api.lerArquivo(remota.caminho) }
                // The revision is read after the downloads, so a server change made while
                // downloading is still reported as a conflict.
                val edicao = api.select(
                    "inspections",
                    "edit_revision",
                    listOf(Filtro("id", "eq", serverId)),
                ).optJSONObject(0)
                // A missing row gives null, and a missing field gives -1. Both count as a
                // conflict.
                if (edicao?.optLong("edit_revision", -1L) != revisao.revisao) {
                    throw ApiException(
                        "A inspeção mudou novamente. Confira antes de reenviar.",
                        "inspection_conflict",
                        409,
                    )
                }

                val dir = File(context.filesDir, "fotos").apply { mkdirs() }
                val arquivosNovos = mutableListOf<File>()
                try {
                    val fotos = novas.map { (remota, bytes) ->
                        val extensao = if (remota.tipo == "image/png") "png" else "jpg"
                        val arquivo = File(dir, "${UUID.randomUUID()}.$extensao")
                        // The file is recorded before writing, so a partly written file is also
                        // deleted on failure.
                        arquivosNovos.add(arquivo)
                        arquivo.writeBytes(bytes)
                        FotoEntity(
                            inspecaoId = inspecao.id,
                            itemKey = requireNotNull(remota.itemKey),
                            path = arquivo.absolutePath,
                            nome = remota.nome,
                            tipo = remota.tipo,
                            tamanho = arquivo.length(),
                            sha256 = remota.sha256,
                            enviada = true,
                            idServidor = remota.id,
                            caminhoServidor = remota.caminho,
                        )
                    }
                    db.withTransaction {
                        gravarConfirmacao(revisao, inspecao, enviadas, fotos)
                    }
                } catch (t: Throwable) {
                    // Downloaded files are not kept when saving fails.
                    arquivosNovos.forEach { it.delete() }
                    throw t
                }
            }
            }
        }
    }

}
