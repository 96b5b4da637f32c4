package com.obrarel.techinspecao.data.remote

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import org.json.JSONObject

// Marca da empresa guardada no aparelho (nome nas preferencias, logo em arquivo), para a
// tela de login mostra-la mesmo sem conexao.
object MarcaEmpresa {
    private const val PREFS = "techinspecao_marca"
    private const val BUCKET = "controle-documento-branding"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun logoFile(context: Context) = File(context.filesDir, "marca-logo.img")

    fun guardada(context: Context): Marca? {
        val p = prefs(context)
        // Without a saved name there is no brand, even if a logo file remains.
        val nome = p.getString("nome", null) ?: return null
        val logo = logoFile(context).takeIf { it.exists() }
            ?.let { BitmapFactory.decodeFile(it.absolutePath) }
        return Marca(nome, logo)
    }

    // Lembra o slug da empresa; atualizar o envia ao servidor para pedir a marca certa.
    fun lembrarEmpresa(context: Context, slug: String?) {
        // A null or blank slug leaves the previously saved one in place.
        if (!slug.isNullOrBlank()) prefs(context).edit().putString("empresa", slug).apply()
    }

    /**
     * Any failure falls back to the stored brand, so the login screen still has one offline.
     */
    fun atualizar(context: Context): Marca? = runCatching {
        val p = prefs(context)
        val obj = Supabase.rpcPublica("login_branding", JSONObject().apply {
            p.getString("empresa", null)?.let { put("p_slug", it) }
        }) as? JSONObject ?: return@runCatching guardada(context)
        val nome = obj.optString("trade_name").trim()
        // The isNull check is needed because optString turns a JSON null into the text "null".
        val logoPath = obj.optString("logo_path").takeIf { !obj.isNull("logo_path") && it.isNotBlank() }
        val logo = logoFile(context)
        // A failed or empty download keeps the previous logo file; a missing logo_path deletes it.
        if (logoPath != null) {
            // Guarda os bytes como vieram do servidor.
            Supabase.baixar(Supabase.enderecoPublico(BUCKET, logoPath))
                ?.takeIf { it.isNotEmpty() }?.let(logo::writeBytes)
        } else logo.delete()
        prefs(context).edit().putString("nome", nome).apply()
        guardada(context)
    }.getOrElse { guardada(context) }
}
