package com.obrarel.techinspecao.stubs

import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estado em memória do servidor substituto (stubs/), no lugar do banco do Supabase: pessoas,
 * sessões e fatores do GoTrue, as tabelas de inspeção do PostgREST, os objetos do Storage e os
 * chamados da central. Recomeça de stubs/dados.json a cada [Bancada.iniciar].
 */
class Estado(val pasta: File) {
    val semente = JSONObject(File(pasta, "dados.json").readText())
    val organizacao: JSONObject = semente.getJSONObject("organization")
    val usuarios: List<JSONObject> = semente.getJSONArray("users").lista()
    val catalogo = JSONObject()
        .put("vessels", semente.getJSONArray("vessels"))
        .put("assets", semente.getJSONArray("assets"))

    // As sete tabelas lidas pelo app, cada linha com todas as colunas.
    val tabelas: Map<String, MutableList<JSONObject>> = mapOf(
        "inspection_templates" to semente.getJSONArray("templates").lista().toMutableList(),
        "inspection_template_versions" to semente.getJSONArray("template_versions").lista().toMutableList(),
        "inspections" to mutableListOf(),
        "inspection_responses" to mutableListOf(),
        "inspection_files" to mutableListOf(),
        "inspection_nonconformities" to mutableListOf(),
        "inspection_signatures" to mutableListOf(),
    )

    class Fator(val id: String, val usuarioId: String, val segredo: String, var status: String, val nome: String, val criadoEm: String)
    class Desafio(val id: String, val fatorId: String, val venceEm: Long)
    class SessaoServidor(val id: String, val usuario: JSONObject, var aal: String, var refresh: String = "")
    class Objeto(val bytes: ByteArray, val tipo: String)

    val fatores = linkedMapOf<String, Fator>()
    val desafios = mutableMapOf<String, Desafio>()
    val sessoes = mutableMapOf<String, SessaoServidor>()
    val objetos = mutableMapOf<String, Objeto>() // "bucket/caminho"
    val lotes = mutableSetOf<String>() // p_batch_id já aplicados
    val acessos = mutableMapOf<String, MutableSet<String>>() // inspeção -> pessoas autorizadas
    val chamados = mutableListOf<JSONObject>()
    var numeroInspecao = 0
    var numeroChamado = 0

    init {
        // Quem já tem autenticador na semente entra com o fator verificado.
        usuarios.filter { it.has("totp_secret") }.forEach {
            val id = novoId()
            fatores[id] = Fator(id, it.getString("id"), it.getString("totp_secret"), "verified", "Obrarel Ops", agora())
        }
    }

    fun usuarioPorEmail(email: String) = usuarios.firstOrNull { it.getString("email").equals(email.trim(), true) }
    fun usuarioPorId(id: String) = usuarios.firstOrNull { it.getString("id") == id }
    fun inspecao(id: String) = tabelas.getValue("inspections").firstOrNull { it.getString("id") == id }

    companion object {
        private val FORMATO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC)
        private var ultimo = 0L

        /** Hora no formato do PostgREST, sempre crescente (para ordenar por created_at). */
        @Synchronized fun agora(): String {
            val micros = maxOf(Instant.now().let { it.epochSecond * 1_000_000 + it.nano / 1000 }, ultimo + 1)
            ultimo = micros
            return FORMATO.format(Instant.ofEpochSecond(micros / 1_000_000, micros % 1_000_000 * 1000))
        }

        fun novoId(): String = UUID.randomUUID().toString()
    }
}

internal fun JSONArray.lista(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

// Texto de um valor JSON, com null para JSON null.
internal fun JSONObject.texto(chave: String): String? = if (isNull(chave)) null else opt(chave).toString()
