package com.obrarel.techinspecao.data.repository

import androidx.room.withTransaction
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.local.FotoProcessor
import com.obrarel.techinspecao.data.local.dao.InspecaoDao
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.Servidor
import java.io.File
import java.util.UUID
import org.json.JSONObject

class InspecaoRepository(
    private val db: AppDatabase,
    private val api: Servidor,
    private val dao: InspecaoDao,
) {

    /** Envia as fotos pendentes. Devolve true se ao menos uma subiu. */
    private suspend fun enviarFotos(inspecao: InspecaoEntity): Boolean {
        val fotos = dao.fotosPendentes(inspecao.id)
        if (fotos.isEmpty()) return false
        // Without a known server revision the upload is refused with a 409 conflict before any
        // file leaves the device.
        if (inspecao.serverRevision == null) {
            throw ApiException(
                "Confira a inspeção no servidor antes de reenviar as alterações.",
                "inspection_conflict", 409,
            )
        }
        val confirmados = mutableListOf<Triple<Long, String?, String>>()
        try {
            return enviarFotosBloqueante(inspecao, fotos) { fotoId, serverId, path ->
                confirmados += Triple(fotoId, serverId, path)
            }
        } finally {
            // Runs even when a later photo fails, so the photos already registered on the server
            // are saved locally in a single transaction and are not sent again on the next
            // attempt.
            db.withTransaction { registrarFotos(confirmados, inspecao) }
        }
    }

    private fun enviarFotosBloqueante(
        inspecao: InspecaoEntity,
        fotos: List<FotoEntity>,
        marcar: (fotoId: Long, serverFileId: String?, path: String) -> Unit,
    ): Boolean {
        var enviou = false
        fotos.forEach { foto ->
            val arquivo = File(foto.arquivo)
            // A missing file or a changed hash stops the whole batch before this photo is
            // uploaded.
            if (!arquivo.exists() || FotoProcessor.sha256(arquivo) != foto.sha256) {
                throw ApiException(
                    "A foto ${foto.nome} guardada no aparelho foi alterada ou apagada e não será enviada.",
                    "photo_changed", 422,
                )
            }
            // The random UUID segment keeps each attempt's object path unique, so resending a
            // photo with the same name never overwrites an earlier object.
            val path = "insp/${inspecao.serverId}/${UUID.randomUUID()}/${foto.nome}"
            api.upload("controle-documento-private", path, arquivo, foto.tipo)
            try {
                val registro = api.rpc(
                    "add_inspection_file",
                    JSONObject()
                        .put("p_inspection_id", inspecao.serverId)
                        .put("p_item_key", foto.itemKey)
                        .put("p_path", path)
                        .put("p_name", foto.nome)
                        .put("p_caption", "")
                        .put("p_sha256", foto.sha256)
                        .put("p_size_bytes", foto.tamanho)
                        .put("p_content_type", foto.tipo),
                )
                marcar(foto.id, registro as? String, path)
                enviou = true
            } catch (e: ApiException) {
                // O objeto não foi confirmado no servidor; desfaz o upload para
                // não deixar arquivo órfão no bucket privado.
                runCatching { api.remove("controle-documento-private", listOf(path)) }
                throw e
            }
        }
        return enviou
    }

    companion object {
        /**
         * "pendente" maps to an empty string.
         */
        val RESULTADOS = mapOf(
            "ok" to "OK",
            "nok" to "NOK",
            "na" to "N/A",
            "pendente" to "",
        )

        /**
         * For example, uid "abc" gives the key "catalogo:abc".
         */
        internal fun chaveCatalogo(uid: String): String = "catalogo:$uid"
    }
}
