package com.obrarel.techinspecao.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Substituto, num só HttpsServer na porta 443 do endereço que stubs/hosts dá (127.0.0.1), dos
 * servidores que o app chama e que não se tem aqui: o back end Supabase (GoTrue, PostgREST,
 * Storage e a função read-file), a central de chamados (tickets.example) e o servidor de
 * atualização (storage.example, app-updates.example).
 * Os nomes chegam aqui pelo stubs/hosts (-Djdk.net.hosts.file); o certificado (stubs/servidor.p12,
 * nomes no SAN) é aceito pelo stubs/confianca.p12 (-Djavax.net.ssl.trustStore), ambos no argLine
 * do surefire. Cada área responde no seu arquivo; as chamadas passam uma de cada vez pelo estado.
 */
class ServidorSubstituto private constructor(val pasta: File) {
    @Volatile var estado = Estado(pasta)
        private set
    private lateinit var http: HttpsServer

    fun reiniciar() = synchronized(this) { estado = Estado(pasta) }

    internal fun atender(p: Pedido): Resposta = synchronized(this) {
        val e = estado
        try {
            val c = p.caminho
            val comChave = listOf("/auth/v1/", "/rest/v1/", "/functions/v1/").any { c.startsWith(it) } ||
                (c.startsWith("/storage/v1/object/") && !c.startsWith("/storage/v1/object/public/"))
            if (comChave && p.cabecalho("apikey") != Bancada.CHAVE_ANONIMA) {
                return json(401, JSONObject().put("message", "Invalid API key"))
            }
            when {
                c.startsWith("/auth/v1/") -> GoTrueSubstituto.atender(e, p)
                c.startsWith("/rest/v1/") -> PostgrestSubstituto.atender(e, p)
                c.endsWith("/app-android/inspecao.update.json") -> AtualizacaoSubstituta.manifesto(e, p)
                c.startsWith("/storage/v1/object/") || c == "/functions/v1/read-file" -> StorageSubstituto.atender(e, p)
                c == "/api/tickets" -> CentralSubstituta.atender(e, p)
                else -> json(404, JSONObject().put("message", "no Route matched with those values"))
            }
        } catch (f: Falha) {
            f.resposta
        }
    }

    private fun tratar(troca: HttpExchange) {
        try {
            val uri = troca.requestURI
            val parametros = uri.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.map {
                decodificar(it.substringBefore("=")) to decodificar(it.substringAfter("=", ""))
            }
            val pedido = Pedido(troca.requestMethod, uri.rawPath.split("/").joinToString("/") { decodificar(it) },
                parametros, troca.requestHeaders, troca.requestBody.readBytes())
            val r = try {
                atender(pedido)
            } catch (t: Throwable) {
                t.printStackTrace()
                json(500, JSONObject().put("message", "Erro no servidor substituto: $t"))
            }
            troca.responseHeaders.add("Content-Type", r.tipo)
            if (r.corpo.isEmpty()) {
                troca.sendResponseHeaders(r.status, -1)
            } else {
                troca.sendResponseHeaders(r.status, r.corpo.size.toLong())
                troca.responseBody.write(r.corpo)
            }
        } finally {
            troca.close()
        }
    }

    private fun decodificar(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    companion object {
        private const val SENHA = "bancada"
        private const val CHAVE_SISTEMA = "bancada.servidor"

        /**
         * Liga o servidor. Um servidor ligado por outra sandbox do Robolectric (outro carregador de
         * classes, com o seu próprio estado) é desligado antes, para liberar a porta.
         */
        fun ligar(pasta: File): ServidorSubstituto {
            (System.getProperties()[CHAVE_SISTEMA] as? HttpServer)?.stop(0)
            val servidor = ServidorSubstituto(pasta)
            val chaves = KeyStore.getInstance("PKCS12").apply {
                File(pasta, "servidor.p12").inputStream().use { load(it, SENHA.toCharArray()) }
            }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(chaves, SENHA.toCharArray()) }
            val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            servidor.http = HttpsServer.create(InetSocketAddress(InetAddress.getByName("supabase.example"), 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                executor = Executors.newCachedThreadPool { r -> Thread(r, "servidor-substituto").apply { isDaemon = true } }
                createContext("/") { servidor.tratar(it) }
                start()
            }
            System.getProperties()[CHAVE_SISTEMA] = servidor.http
            return servidor
        }
    }
}

internal class Pedido(
    val metodo: String,
    val caminho: String,
    val parametros: List<Pair<String, String>>,
    private val cabecalhos: Headers,
    val corpo: ByteArray,
) {
    fun cabecalho(nome: String): String? = cabecalhos.getFirst(nome)
    fun parametro(nome: String): String? = parametros.firstOrNull { it.first == nome }?.second
    fun json(): JSONObject = if (corpo.isEmpty()) JSONObject() else JSONObject(String(corpo, Charsets.UTF_8))
    val host: String get() = cabecalho("Host").orEmpty().substringBefore(":")
    val token: String? get() = cabecalho("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
}

internal class Resposta(val status: Int, val corpo: ByteArray = ByteArray(0), val tipo: String = "application/json; charset=utf-8")

// Uma resposta de erro levada até o roteador.
internal class Falha(val resposta: Resposta) : Exception()

// Corpo JSON de qualquer valor: objeto, lista, texto (entre aspas), número, booleano ou null.
internal fun json(status: Int, valor: Any?): Resposta {
    val texto = when (valor) {
        null, JSONObject.NULL -> "null"
        is String -> JSONObject.quote(valor)
        else -> valor.toString()
    }
    return Resposta(status, texto.toByteArray())
}
