/*
 * Declares the server operations the screens rely on: the user id, rpc calls, table selects, file
 * upload, removal and reading, and central requests by path.
 */
package com.obrarel.techinspecao.data.remote

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Acesso ao servidor usado pelas telas; ServidorSupabase e a implementacao.
interface Servidor {
    /**
     * Nullable, so callers must handle the case with no user id.
     */
    fun usuarioId(): String?
    @Throws(IOException::class)
    fun rpc(name: String, args: JSONObject = JSONObject()): Any?
    fun select(table: String, columns: String, filters: List<Filtro> = emptyList(), orderBy: String? = null, descending: Boolean = false, limit: Int? = null): JSONArray
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun upload(bucket: String, name: String, file: File, contentType: String)
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun remove(bucket: String, names: List<String>)
    fun lerArquivo(path: String): ByteArray
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun central(path: String, body: JSONObject): JSONObject
}
