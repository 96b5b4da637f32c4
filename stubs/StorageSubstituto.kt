package com.obrarel.techinspecao.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Substituto do Storage do Supabase e da função read-file: envio (POST /storage/v1/object/<bucket>/<caminho>,
 * bytes crus) e remoção (DELETE /storage/v1/object/<bucket> com {prefixes}) no bucket privado das
 * fotos, leitura pública (GET /storage/v1/object/public/<bucket>/<caminho>) dos arquivos em
 * stubs/publico/<bucket>/ (o logo da empresa e o APK), e POST /functions/v1/read-file, que devolve
 * os bytes guardados pelo caminho (o app pede o bucket "documentos" para fotos enviadas ao privado).
 */
internal object StorageSubstituto {
    const val PRIVADO = "controle-documento-private"

    fun atender(e: Estado, p: Pedido): Resposta {
        val rota = p.caminho.removePrefix("/storage/v1/object/")
        if (p.metodo == "GET" && rota.startsWith("public/")) return publico(e, rota.removePrefix("public/"))
        val c = GoTrueSubstituto.chamador(e, p.token)
        if (p.caminho == "/functions/v1/read-file") {
            if (c == null) return json(401, JSONObject().put("error", "Sessão inválida.").put("code", "unauthorized"))
            val o = e.objetos["$PRIVADO/" + p.json().optString("path")]
                ?: return json(404, JSONObject().put("error", "Arquivo não encontrado.").put("code", "not_found"))
            return Resposta(200, o.bytes, o.tipo)
        }
        if (c == null) throw falha(401, "Unauthorized", "jwt expired")
        val bucket = rota.substringBefore("/")
        if (bucket != PRIVADO) throw falha(404, "Bucket not found", "Bucket not found")
        return when (p.metodo) {
            "POST" -> {
                val caminho = rota.substringAfter("/", "")
                // Só quem pode editar a inspeção do caminho (insp/<id>/...) envia fotos para ela.
                val opcoes = runCatching {
                    PostgrestSubstituto.rpc(e, c, "inspection_access_options", JSONObject().put("p_inspection_id", caminho.split("/")[1]))
                }.getOrNull() as? JSONObject
                if (!caminho.startsWith("insp/") || opcoes?.optBoolean("can_edit") != true) {
                    throw falha(403, "Unauthorized", "new row violates row-level security policy")
                }
                if ("$bucket/$caminho" in e.objetos && p.cabecalho("x-upsert") != "true") throw falha(409, "Duplicate", "The resource already exists")
                e.objetos["$bucket/$caminho"] = Estado.Objeto(p.corpo, p.cabecalho("Content-Type") ?: "application/octet-stream")
                json(200, JSONObject().put("Key", "$bucket/$caminho").put("Id", Estado.novoId()))
            }
            "DELETE" -> {
                val prefixos = p.json().optJSONArray("prefixes")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
                json(200, JSONArray(prefixos.filter { e.objetos.remove("$bucket/$it") != null }.map {
                    JSONObject().put("name", it).put("bucket_id", bucket)
                }))
            }
            else -> throw falha(405, "Method not allowed", "Method not allowed")
        }
    }

    private fun publico(e: Estado, rota: String): Resposta {
        val arquivo = File(e.pasta, "publico/$rota").takeIf { ".." !in rota && it.isFile }
            ?: throw falha(404, "not_found", "Object not found")
        val tipo = when (arquivo.extension) {
            "png" -> "image/png"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        return Resposta(200, arquivo.readBytes(), tipo)
    }

    private fun falha(status: Int, erro: String, mensagem: String) =
        Falha(json(status, JSONObject().put("statusCode", status.toString()).put("error", erro).put("message", mensagem)))
}
