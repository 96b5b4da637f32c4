/*
 * Implements Servidor by delegating each call to a Supabase function together with the stored
 * context; that context is its only state.
 */
package com.obrarel.techinspecao.data.remote

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ServidorSupabase(context: Context) : Servidor {
    /**
     * Keeps the application context, so this object does not hold on to an Activity passed in.
     */
    private val context = context.applicationContext

    /**
     * Null when Supabase.sessao returns no session.
     */
    override fun usuarioId(): String? = Supabase.sessao(context)?.userId
    @Throws(IOException::class)
    override fun rpc(name: String, args: JSONObject): Any? = Supabase.rpc(context, name, args)
    /**
     * Overrides inherit the defaults declared in Servidor, so select(t, c) passes an empty filter
     * list, null orderBy, ascending order and null limit.
     */
    override fun select(table: String, columns: String, filters: List<Filtro>, orderBy: String?, descending: Boolean, limit: Int?): JSONArray =
        Supabase.select(context, table, columns, filters, orderBy, descending, limit)
    @Throws(ApiException::class, IOException::class, JSONException::class)
    override fun upload(bucket: String, name: String, file: File, contentType: String) =
        Supabase.enviarArquivo(context, bucket, name, file, contentType)
    @Throws(ApiException::class, IOException::class, JSONException::class)
    override fun remove(bucket: String, names: List<String>) = Supabase.apagarArquivos(context, bucket, names)
    override fun lerArquivo(path: String): ByteArray = Supabase.lerArquivo(context, path)
    @Throws(ApiException::class, IOException::class, JSONException::class)
    override fun central(path: String, body: JSONObject): JSONObject = Supabase.pedirCentral(context, path, body)
}
