package com.obrarel.techinspecao.data.repository

import android.content.Context
import android.net.Uri
import com.obrarel.techinspecao.data.local.FotoProcessor
import com.obrarel.techinspecao.data.local.dao.InspecaoDao
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.Servidor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class InspecaoRepository(
    private val dao: InspecaoDao,
    private val api: Servidor,
    private val context: Context
) {
    private val envio = Mutex()
    private val alteracoes = Mutex()

    suspend fun adicionarFoto(inspecaoId: Long, itemKey: String, origem: Uri): Long = alteracoes.withLock {
        withContext(Dispatchers.IO) {
            verificarLocal(inspecaoId)
            antesDePrepararFoto?.invoke()
            val foto = FotoProcessor.preparar(context, origem, itemKey)
            dao.inserirFoto(FotoEntity(inspecaoId = inspecaoId, itemKey = itemKey, arquivo = foto.arquivo.absolutePath, nome = foto.nome, tamanho = foto.tamanho, sha256 = foto.sha256))
        }
    }

    /**
     * Holds envio rather than alteracoes, so removal is serialized with other holders of envio but
     * can overlap adicionarFoto.
     */
    suspend fun removerFoto(foto: FotoEntity) = envio.withLock {
        withContext(Dispatchers.IO) {
            val inspecao = dao.obter(foto.inspecaoId) ?: throw IllegalStateException("Inspeção não encontrada.")
            if (inspecao.situacao != "aberta") throw IllegalStateException("As fotos só podem ser retiradas enquanto a inspeção estiver em andamento.")
            verificarLocal(foto.inspecaoId)
            // Re-reads the row instead of trusting the passed entity, and returns quietly if the
            // photo is already gone.
            val local = dao.fotos(foto.inspecaoId).find { it.id == foto.id } ?: return@withContext
            if (!local.enviada) {
                // The file is deleted only when this call actually removed the row.
                if (dao.removerFotoNaoEnviada(local.id) > 0) File(local.arquivo).delete()
                return@withContext
            }

            val serverId = inspecao.serverId ?: throw IllegalStateException("A inspeção ainda não foi enviada ao Portal Exemplo.")
            val (fileId, storagePath) = localizarFotoServidor(local, serverId)
            if (storagePath.isBlank()) throw IllegalStateException("O servidor não informou o caminho da foto removida.")
            // Records the server fileId and path before the remote delete, so they are kept
            // locally even if that delete fails.
            dao.marcarFotoEnviada(local.id, fileId, storagePath)
            try {
                api.rpc("remove_inspection_file", JSONObject().put("p_file_id", fileId))
            } catch (exception: ApiException) {
                // P0002: the file no longer exists on the server
                if (exception.code != "P0002") throw exception
            }
            // Reached only after the server delete succeeded or reported P0002.
            dao.removerFoto(local.id)
            File(local.arquivo).delete()
        }
    }
}
