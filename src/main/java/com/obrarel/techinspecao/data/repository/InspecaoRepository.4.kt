package com.obrarel.techinspecao.data.repository

import android.content.Context
import com.obrarel.techinspecao.data.local.dao.InspecaoDao
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.Filtro
import com.obrarel.techinspecao.data.remote.Servidor
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private data class MetaFoto(
    val key: String,
    val checklist: Int,
    val item: Int,
    val path: String,
    val nome: String,
    val tipo: String,
    val tamanho: Long,
    val sha: String,
    val largura: Int,
    val altura: Int
)

data class ResumoEnvio(val enviados: Int, val falhas: Int, val pausadoPelaRede: Boolean)

class InspecaoRepository private constructor(private val appContext: Context) {

    private val db = TechInspecaoDatabase.obter(appContext)
    private val dao = db.inspecaoDao()
    private val api = Servidor(TechInspecaoApp.instancia.session, appContext.cacheDir)
    private val envio = Mutex()
    suspend fun descartar(id: Long) = withContext(Dispatchers.IO) {
        // Photos are read before the discard, since their rows may be gone afterwards.
        val fotos = dao.fotos(id)
        dao.descartarNaoEnviada(id)
        // Files are deleted only if the inspection row no longer exists, meaning the discard
        // removed it.
        if (dao.obter(id) == null) fotos.forEach { File(it.arquivo).delete() }
    }

    /**
     * Envia todas as inspeções abertas deste dono.
     */
    suspend fun enviarPendentes(): ResumoEnvio = envio.withLock {
        withContext(Dispatchers.IO) {
            var enviados = 0
            var falhas = 0
            for (inicial in dao.abertas(donoAtual())) {
                // Any other API error is counted against this inspection only, and the loop moves
                // on.
                try { if (enviar(inicial)) enviados++ }
                catch (e: ApiException) {
                    // A 401 aborts the whole batch, and withLock still releases the mutex.
                    if (e.status == 401) throw e
                    // On a conflict the stored revision is cleared before the error is recorded.
                    if (e.code == "inspection_conflict") dao.definirRevisao(inicial.id, null)
                    dao.definirErro(inicial.id, e.message)
                    falhas++
                } catch (e: IOException) {
                    // Falha de rede: interrompe o envio e informa a pausa.
                    return@withContext ResumoEnvio(enviados, falhas, true)
                }
            }
            ResumoEnvio(enviados, falhas, false)
        }
    }

    private fun localizarFotoServidor(
        foto: FotoEntity,
        inspectionId: String
    ): Pair<String, String> {
        val idConhecido = foto.idServidor.takeIf { !it.isNullOrBlank() }
        val pathConhecido = foto.caminhoServidor.takeIf { !it.isNullOrBlank() }
        // If both values are already stored, no request is made.
        if (idConhecido != null && pathConhecido != null) return idConhecido to pathConhecido
        val remotos = api.select(
            "inspection_files",
            "id,item_key,path,sha256",
            listOf(Filtro("inspection_id", "eq", inspectionId))
        )
        // A match needs the same item_key and a case-insensitive equal sha256, plus the same id
        // when one is known. No match throws IllegalStateException.
        val remoto = (0 until remotos.length())
            .asSequence()
            .map { remotos.getJSONObject(it) }
            .firstOrNull {
                (idConhecido == null || it.optString("id") == idConhecido) &&
                    it.optString("sha256").equals(foto.sha256, ignoreCase = true) &&
                    it.optString("item_key") == foto.itemKey
            } ?: error("Não foi possível localizar a foto enviada nesta inspeção.")
        // Stored values win over remote ones, field by field.
        return (idConhecido ?: remoto.optString("id")) to (pathConhecido ?: remoto.optString("path"))
    }

    suspend fun conferirNoServidor(id: Long): Boolean = withContext(Dispatchers.IO) {
        // With no local row or no serverId, this returns false without a request.
        val serverId = dao.obter(id)?.serverId ?: return@withContext false
        api.select("inspections", "id", listOf(Filtro("id", "eq", serverId))).length() > 0
    }

    companion object {
        @Volatile private var instancia: InspecaoRepository? = null
        fun obter(context: Context): InspecaoRepository = instancia ?: synchronized(this) {
            // The application context is kept, so the singleton never holds an Activity.
            instancia ?: InspecaoRepository(context.applicationContext).also { instancia = it }
        }
    }

}
