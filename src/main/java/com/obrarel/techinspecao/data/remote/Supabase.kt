/*
 * Talks to the Supabase backend over OkHttp with hand-built requests: the auth endpoints for
 * password login, TOTP factors and logout, PostgREST for table selects and RPCs, Storage for
 * uploads, deletes and public addresses, an edge function for reading documents, and a separate
 * ticket desk. The session (token pair, expiry and claims read from the access token) is cached in
 * memory and persisted to encrypted preferences, with reads and writes under one lock. Each
 * authenticated call goes through token(), which refreshes the pair when less than a minute
 * remains, so a login through entrarComSenha or confirmarCodigo must come first. Most failures
 * become ApiException through erroDe, and every call blocks the calling thread except the logout
 * in sair.
 */
package com.obrarel.techinspecao.data.remote

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP do backend Supabase, falando direto com o PostgREST (tabelas e RPCs),
 * a API do GoTrue (login), o Storage (fotos) e as edge functions, usando a
 * sessão do próprio usuário.
 */
object Supabase {
    /**
     * Root of the project; each endpoint path is appended right after it, which is why any
     * trailing slash is trimmed.
     */
    internal var base: String = "".trimEnd('/')
    /**
     * Sent as the apikey header on auth, PostgREST and Storage calls; for login, refresh, logout
     * and rpcPublica it is the only credential besides the body.
     */
    internal var anonKey: String = ""
    /**
     * Root of the ticket desk used by pedirCentral; request paths are appended to it directly.
     */
    internal var central: String = "https://tickets.example".trimEnd('/')

    /**
     * pedirCentral checks this first and fails with a 503 ApiException instead of sending when it
     * is false.
     */
    val centralConfigurada: Boolean
        get() = central.isNotBlank()

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Shared by every call in this object, including downloads and the desk; the interceptor
     * stamps the app identification headers on each request.
     */
    internal var client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("X-Client-Info", "obrarel-ops-inspecao-android/1.1.5")
                    .header("X-Obrarel-App", "ops-inspecao-android")
                    .header("X-Obrarel-App-Version", "7")
                    .build()
            )
        }
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // ── Sessão ────────────────────────────────────────────────────────────

    // A sessão fica em EncryptedSharedPreferences. Se o Keystore perder a chave,
    // o arquivo é apagado e o usuário precisa entrar de novo.
    private const val PREFS = "supabase_sessao"
    /**
     * Opened lazily by prefs(); volatile so the unlocked first check there sees a fully assigned
     * value.
     */
    @Volatile private var prefs: SharedPreferences? = null
    /**
     * In-memory copy of the session; while it is null, each sessao() call goes back to the
     * preferences.
     */
    @Volatile private var memoria: Sessao? = null
    /**
     * Guards the session cache, its persistence and the refresh, so concurrent token() calls do
     * not refresh twice.
     */
    private val trava = Any()

    /**
     * Double-checked locking on the object itself, separate from trava; the application context is
     * used so no Activity is kept alive by the cache.
     */
    private fun prefs(context: Context): SharedPreferences =
        prefs ?: synchronized(this) {
            prefs ?: abrirPrefs(context.applicationContext).also { prefs = it }
        }

    /**
     * If the second creation also fails, its exception reaches the caller.
     */
    private fun abrirPrefs(context: Context): SharedPreferences {
        fun criar() = EncryptedSharedPreferences.create(
            context,
            PREFS,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        return try {
            criar()
        } catch (_: Exception) {
            // O arquivo não pôde ser aberto com a chave atual: recomeça vazio em vez de travar o app.
            context.deleteSharedPreferences(PREFS)
            criar()
        }
    }

    // Sessão em memória ou, na primeira vez, a guardada nas preferências.
    fun sessao(context: Context): Sessao? = memoria ?: synchronized(trava) {
        // A stored value that is not valid JSON or lacks a token field is read as no session
        // instead of throwing.
        memoria ?: prefs(context).getString("sessao", null)
            ?.let { runCatching { lerSessaoGuardada(JSONObject(it)) }.getOrNull() }
            .also { memoria = it }
    }

    /**
     * Memory is updated before the preferences so other threads see the change at once; apply()
     * writes the file asynchronously. Only the tokens and expiry are stored, and the user fields
     * are rebuilt from the token when read back.
     */
    private fun guardar(context: Context, sessao: Sessao?) {
        synchronized(trava) {
            memoria = sessao
            prefs(context).edit().apply {
                if (sessao == null) remove("sessao") else putString(
                    "sessao",
                    JSONObject()
                        .put("access_token", sessao.accessToken)
                        .put("refresh_token", sessao.refreshToken)
                        .put("expires_at", sessao.venceEm)
                        .toString(),
                )
            }.apply()
        }
    }

    /**
     * optLong gives 0 when expires_at is missing, so sessaoDe falls back to the token's exp claim.
     */
    private fun lerSessaoGuardada(json: JSONObject): Sessao = sessaoDe(
        access = json.getString("access_token"),
        refresh = json.getString("refresh_token"),
        venceEm = json.optLong("expires_at"),
    )

    // Monta a sessão a partir do conteúdo do access token.
    internal fun sessaoDe(access: String, refresh: String, venceEm: Long): Sessao {
        // An unreadable token yields an empty object, leaving userId, email and nivel blank and
        // exp at 0.
        val claims = conteudoDoToken(access)
        // Example: venceEm 0 with an exp claim of 5000 gives a session expiring at 5000; a
        // positive venceEm is kept as given.
        return Sessao(
            accessToken = access,
            refreshToken = refresh,
            venceEm = if (venceEm > 0) venceEm else claims.optLong("exp"),
            userId = claims.optString("sub"),
            email = claims.optString("email"),
            nivel = claims.optString("aal", ""),
        )
    }

    /**
     * The payload is the second dot-separated part, base64url without padding; any split, decode
     * or parse failure returns an empty object.
     */
    private fun conteudoDoToken(token: String): JSONObject = runCatching {
        val payload = token.split(".").getOrNull(1) ?: return JSONObject()
        val bytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        JSONObject(String(bytes, Charsets.UTF_8))
    }.getOrDefault(JSONObject())

    /**
     * Shared by login, TOTP verification and refresh; a response without both tokens is reported
     * as a 502.
     */
    private fun sessaoDaResposta(json: JSONObject): Sessao {
        val access = json.optString("access_token")
        val refresh = json.optString("refresh_token")
        if (access.isBlank() || refresh.isBlank()) {
            throw ApiException("O servidor de login não devolveu a sessão.", "invalid_response", 502)
        }
        // Without expires_at the expiry is computed from now: at second 1000 with expires_in 600
        // it becomes 1600, and with neither field 4600.
        val venceEm = json.optLong("expires_at")
        return sessaoDe(
            access = access,
            refresh = refresh,
            venceEm = if (venceEm > 0) venceEm else System.currentTimeMillis() / 1000 + json.optLong("expires_in", 3600),
        )
    }

    // Token válido para a próxima chamada, renovando o par se o access token vencer.
    fun token(context: Context): String {
        val atual = sessao(context)
            ?: throw ApiException("Sessão não iniciada. Entre novamente.", "no_session", 401)
        // Fast path without the lock. Example: expiry 1100 at second 1000 leaves 100 > 60 and
        // returns the current token; at second 1050 only 50 remain, so it goes on to refresh.
        if (atual.venceEm - System.currentTimeMillis() / 1000 > 60) return atual.accessToken
        return synchronized(trava) {
            // Read again under the lock because another thread may have refreshed while this one
            // waited; if so, its new token is returned without a second request.
            val recente = sessao(context)
                ?: throw ApiException("Sessão não iniciada. Entre novamente.", "no_session", 401)
            if (recente.venceEm - System.currentTimeMillis() / 1000 > 60) return@synchronized recente.accessToken
            renovar(context, recente).accessToken
        }
    }

    /**
     * Only reached from token() while holding trava; the request carries the anonymous key and the
     * refresh token, not the expiring access token.
     */
    private fun renovar(context: Context, atual: Sessao): Sessao {
        val req = Request.Builder()
            .url("$base/auth/v1/token?grant_type=refresh_token")
            .header("apikey", anonKey)
            .post(JSONObject().put("refresh_token", atual.refreshToken).toString().toRequestBody(JSON_TYPE))
            .build()
        client.newCall(req).execute().use { resp ->
            val json = resp.corpo()
            if (!resp.isSuccessful) {
                // Resposta 4xx: o refresh token não vale mais, precisa entrar de novo.
                // Erro do servidor ou de rede não encerra a sessão.
                if (resp.code in 400..499) {
                    // Dropping the stored session makes later calls fail with no_session until the
                    // user logs in again.
                    guardar(context, null)
                    throw ApiException("Sessão encerrada. Entre novamente.", "session_ended", 401)
                }
                // A 5xx keeps the session, so a later token() call retries the refresh.
                throw erroDe(resp.code, json, "O servidor de login respondeu com erro ${resp.code}.")
            }
            return sessaoDaResposta(json).also { guardar(context, it) }
        }
    }

    /** Login com e-mail e senha. */
    fun entrarComSenha(context: Context, email: String, senha: String): Sessao {
        // No bearer token here because there is no session yet; the e-mail is trimmed but the
        // password is sent as typed.
        val json = auth(
            context = context,
            metodo = "POST",
            caminho = "/token?grant_type=password",
            corpo = JSONObject().put("email", email.trim()).put("password", senha),
            comToken = false,
        )
        return sessaoDaResposta(json).also { guardar(context, it) }
    }

    /**
     * Returns the user object for the current access token, refreshing it first if needed.
     */
    fun usuario(context: Context): JSONObject = auth(context, "GET", "/user", null)

    // ── Autenticador (TOTP) ──────────────────────────────────────────────

    /** Inicia o cadastro de um fator TOTP e devolve a resposta do servidor. */
    fun cadastrarAutenticador(context: Context): JSONObject = auth(
        context, "POST", "/factors",
        JSONObject()
            .put("factor_type", "totp")
            .put("friendly_name", "Obrarel Ops")
            .put("issuer", "Obrarel Ops"),
    )

    /**
     * auth sends an empty body for this DELETE, and the response content is discarded.
     */
    fun removerFator(context: Context, id: String) {
        auth(context, "DELETE", "/factors/$id", null)
    }

    /**
     * Pede um desafio para o fator e o confirma com o código do autenticador,
     * guardando a sessão devolvida.
     */
    fun confirmarCodigo(context: Context, fatorId: String, codigo: String): Sessao {
        // The challenge must be requested first; getString throws if the response carries no id.
        // The session returned by verify replaces the stored one.
        val desafio = auth(context, "POST", "/factors/$fatorId/challenge", JSONObject())
        val json = auth(
            context, "POST", "/factors/$fatorId/verify",
            JSONObject()
                .put("challenge_id", desafio.getString("id"))
                .put("code", codigo.trim()),
        )
        return sessaoDaResposta(json).also { guardar(context, it) }
    }

    /**
     * The local session is cleared before any network work, so the app is logged out even if the
     * server call fails.
     */
    fun sair(context: Context) {
        val atual = sessao(context)
        guardar(context, null)
        // Logout no servidor em segundo plano, sem esperar a resposta.
        atual?.let {
            // Uses the captured access token instead of token(), so logout never triggers a
            // refresh.
            client.newCall(
                Request.Builder()
                    .url("$base/auth/v1/logout?scope=local")
                    .header("apikey", anonKey)
                    .header("Authorization", "Bearer ${it.accessToken}")
                    .post(ByteArray(0).toRequestBody())
                    .build()
            ).enqueue(SairCallback())
        }
    }

    /**
     * Failures are ignored; a response is only closed so its connection is released.
     */
    private class SairCallback : Callback {
        override fun onFailure(call: Call, e: IOException) = Unit

        override fun onResponse(call: Call, response: Response) {
            response.close()
        }
    }

    /**
     * Used by every auth endpoint except refresh and logout; errors go through erroDe with a
     * login-server default message.
     */
    private fun auth(
        context: Context, metodo: String, caminho: String, corpo: JSONObject?,
        comToken: Boolean = true,
    ): JSONObject {
        val req = Request.Builder().url("$base/auth/v1$caminho").header("apikey", anonKey)
        // token() may refresh or throw no_session before any request is built.
        if (comToken) req.header("Authorization", "Bearer ${token(context)}")
        // JSON when given, no body for GET since OkHttp rejects one there, and an empty body for
        // POST and DELETE without content.
        val body = when {
            corpo != null -> corpo.toString().toRequestBody(JSON_TYPE)
            metodo == "GET" -> null
            else -> ByteArray(0).toRequestBody()
        }
        client.newCall(req.method(metodo, body).build()).execute().use { resp ->
            val json = resp.corpo()
            if (!resp.isSuccessful) {
                throw erroDe(resp.code, json, "O servidor de login respondeu com erro ${resp.code}.")
            }
            return json
        }
    }

    // ── PostgREST, RPCs e Storage ─────────────────────────────────────────

    private fun rest(context: Context) = Request.Builder()
        .header("apikey", anonKey)
        .header("Authorization", "Bearer ${token(context)}")

    /**
     * Chama uma função SQL. Devolve o que ela devolve em JSON: um objeto (JSONObject),
     * uma lista (JSONArray), um escalar (String/Number/Boolean) ou null.
     */
    fun rpc(context: Context, nome: String, args: JSONObject = JSONObject()): Any? {
        // Arguments are posted as JSON to the function's endpoint; an error body that is not a
        // JSON object is treated as empty for erroDe.
        val req = rest(context)
            .url("$base/rest/v1/rpc/$nome")
            .post(args.toString().toRequestBody(JSON_TYPE))
            .build()
        client.newCall(req).execute().use { resp ->
            val texto = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val json = runCatching { JSONObject(texto) }.getOrDefault(JSONObject())
                throw erroDe(resp.code, json, "O servidor respondeu com erro ${resp.code}.")
            }
            // The raw body is returned as parsed by valorJson, so the caller must check its type.
            return valorJson(texto)
        }
    }

    fun select(
        context: Context,
        tabela: String,
        colunas: String,
        filtros: List<Filtro> = emptyList(),
        ordem: String? = null,
        decrescente: Boolean = false,
        limite: Int? = null,
    ): JSONArray {
        // Filters, order and limit are encoded by enderecoSelect before the GET is sent.
        val req = rest(context).url(enderecoSelect(tabela, colunas, filtros, ordem, decrescente, limite)).get().build()
        client.newCall(req).execute().use { resp ->
            val texto = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val json = runCatching { JSONObject(texto) }.getOrDefault(JSONObject())
                throw erroDe(resp.code, json, "O servidor respondeu com erro ${resp.code}.")
            }
            // A successful body that is not a JSON array is returned as an empty array.
            return runCatching { JSONArray(texto) }.getOrDefault(JSONArray())
        }
    }

    // O endereço passa pelo construtor do OkHttp, que codifica os valores dos
    // filtros, e não por uma string com interpolação.
    internal fun enderecoSelect(
        tabela: String,
        colunas: String,
        filtros: List<Filtro>,
        ordem: String?,
        decrescente: Boolean,
        limite: Int?,
    ): HttpUrl {
        // Parsing the base address throws IllegalArgumentException if it is not a valid HTTP URL.
        val url = "$base/rest/v1/$tabela".toHttpUrl().newBuilder()
        url.addQueryParameter("select", colunas)
        for (f in filtros) {
            val valor = if (f.op == "") {
                val itens = f.valor as? JSONArray ?: JSONArray(listOf(f.valor))
                "" + (0 until itens.length())
                    .joinToString(",") { "\"${itens.get(it).toString().replace("\"", "")}\"" } + ")"
            } else "${f.op}.${f.valor}"
            // Each filter is its own query parameter named after the column; addQueryParameter
            // percent-encodes the value.
            url.addQueryParameter(f.coluna, valor)
        }
        // Example: ordem "data" with decrescente true adds order=data.desc.
        if (ordem != null) url.addQueryParameter("order", "$ordem.${if (decrescente) "desc" else "asc"}")
        if (limite != null) url.addQueryParameter("limit", limite.toString())
        return url.build()
    }

    /**
     * The whole file is read into memory before sending; x-upsert false asks Storage not to
     * overwrite an object already at that path.
     */
    fun enviarArquivo(context: Context, bucket: String, caminho: String, arquivo: File, tipo: String) {
        val req = rest(context)
            .url(enderecoObjeto(bucket, caminho))
            .header("x-upsert", "false")
            .header("Cache-Control", "max-age=3600")
            .post(arquivo.readBytes().toRequestBody(tipo.toMediaType()))
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw erroDe(resp.code, resp.corpo(), "O armazenamento recusou a foto (${resp.code}).")
            }
        }
    }

    /** Apaga objetos do bucket; falha com erro se o armazenamento recusar. */
    fun apagarArquivos(context: Context, bucket: String, caminhos: List<String>) {
        // Storage deletes through a DELETE with a JSON body listing the object paths under
        // prefixes.
        val req = rest(context).url("$base/storage/v1/object/$bucket")
            .delete(JSONObject().put("prefixes", JSONArray(caminhos)).toString().toRequestBody(JSON_TYPE))
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw erroDe(resp.code, resp.corpo(), "O armazenamento não apagou o arquivo.")
            }
        }
    }

    /**
     * Splitting on slashes keeps folder levels while encoding each part: "obra 1/foto.jpg" becomes
     * obra%201/foto.jpg under the bucket.
     */
    private fun enderecoObjeto(bucket: String, caminho: String) =
        "$base/storage/v1/object".toHttpUrl().newBuilder().apply {
            addPathSegment(bucket); caminho.split("/").forEach { addPathSegment(it) }
        }.build()

    // Endereço público de um objeto no Storage.
    fun enderecoPublico(bucket: String, caminho: String): HttpUrl =
        "$base/storage/v1/object/public".toHttpUrl().newBuilder().apply {
            // Same layout under the public prefix; no session is needed, so the result can go
            // straight to baixar.
            addPathSegment(bucket); caminho.split("/").forEach { addPathSegment(it) }
        }.build()

    // Lê os bytes do documento pela função `read-file` do backend; quem decide
    // se o usuário pode ler é o servidor.
    fun lerArquivo(context: Context, caminho: String): ByteArray {
        // The bucket is fixed to documentos; the body names the path and the purpose view.
        val req = rest(context)
            .url("$base/functions/v1/read-file")
            .post(
                JSONObject()
                    .put("bucket", "documentos")
                    .put("path", caminho)
                    .put("purpose", "view")
                    .toString()
                    .toRequestBody(JSON_TYPE)
            )
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw erroDe(resp.code, resp.corpo(), "")
            // Returns the raw bytes, or an empty array when the response has no body.
            return resp.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * RPC chamável por quem ainda não tem sessão: vai só com a chave anônima,
     * sem `token(context)`.
     */
    fun rpcPublica(nome: String, args: JSONObject): Any? {
        // Errors here skip erroDe: the code is null and the status is kept as the server sent it.
        val req = Request.Builder()
            .url("$base/rest/v1/rpc/$nome")
            .header("apikey", anonKey)
            .post(args.toString().toRequestBody(JSON_TYPE))
            .build()
        client.newCall(req).execute().use { resp ->
            val texto = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw ApiException("O servidor respondeu com erro ${resp.code}.", null, resp.code)
            }
            return valorJson(texto)
        }
    }

    // Download direto de um endereço já montado por quem chama, sem cabeçalhos
    // de sessão; devolve null se a resposta não for de sucesso.
    fun baixar(endereco: HttpUrl): ByteArray? {
        // Non-success statuses return null, but network errors from execute() still propagate as
        // IOException.
        val req = Request.Builder().url(endereco).build()
        client.newCall(req).execute().use { resp ->
            return if (resp.isSuccessful) resp.body?.bytes() else null
        }
    }

    // A central de chamados vive em outro endereço, mas entende a mesma sessão:
    // manda o token desta instalação, não a chave anônima.
    fun pedirCentral(context: Context, caminho: String, corpo: JSONObject): JSONObject {
        // The bearer token comes from token(), so a desk call can refresh the session first.
        if (!centralConfigurada) {
            throw ApiException("A central de chamados ainda não está configurada neste aplicativo.", "desk_missing", 503)
        }
        val req = Request.Builder()
            .url("$central$caminho")
            .header("Authorization", "Bearer ${token(context)}")
            .post(corpo.toString().toRequestBody(JSON_TYPE))
            .build()
        client.newCall(req).execute().use { resp ->
            val json = resp.corpo()
            if (!resp.isSuccessful) {
                // Uses the desk's error field as the message and its code only when non-blank; the
                // status is passed through without the 401 mapping of erroDe.
                throw ApiException(
                    json.optString("error").ifBlank { "A central de chamados respondeu com erro ${resp.code}." },
                    json.optString("code").takeIf { it.isNotBlank() },
                    resp.code,
                )
            }
            return json
        }
    }

    /**
     * Consumes the body, which can be read only once; a blank or non-object body yields an empty
     * object.
     */
    private fun Response.corpo(): JSONObject =
        runCatching { JSONObject(body?.string().orEmpty()) }.getOrDefault(JSONObject())

    /**
     * Examples: "42" gives an Integer, "\"ok\"" gives the string, a JSON null gives Kotlin null,
     * and a blank body gives null.
     */
    internal fun valorJson(texto: String): Any? {
        if (texto.isBlank()) return null
        return when (val v = org.json.JSONTokener(texto).nextValue()) {
            JSONObject.NULL -> null
            else -> v
        }
    }

    /**
     * The code comes from error_code, else code, else null; the message is the first non-blank of
     * message, msg, error_description and error, else the default.
     */
    internal fun erroDe(status: Int, json: JSONObject, padrao: String): ApiException {
        val code = json.optString("error_code").ifBlank { json.optString("code") }.ifBlank { null }
        val mensagem = listOf(json.optString("message"), json.optString("msg"), json.optString("error_description"), json.optString("error"))
            .firstOrNull { it.isNotBlank() } ?: padrao
        // Status 401, ou código/dica de sessão recusada, vira sessão encerrada;
        // credencial inválida mantém o status original.
        val encerrada = status == 401 || code == "" || code == "" ||
            json.optString("hint") in setOf("mfa_required", "session_expired")
        // Example: status 403 with hint session_expired keeps the server message but becomes 401;
        // status 401 with another code gets the fixed session-ended message; invalid_credentials
        // keeps its own message and status.
        if (encerrada && code != "invalid_credentials") {
            return ApiException(
                if (status == 401) "Sessão encerrada. Entre novamente." else mensagem,
                code,
                401,
            )
        }
        // Any other failure keeps the server's status and message.
        return ApiException(mensagem, code, status)
    }
}
