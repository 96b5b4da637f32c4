/*
 * Routes each /auth/v1 request by method and path to the sign-in, refresh, user, enrollment,
 * challenge, verify, unenroll and logout handlers, which read and change the shared Estado. Tokens
 * are HMAC-signed here and checked by chamador, which the PostgREST and ticket stubs also call.
 * Within this file, a session reaches aal2 only through a verify that follows a challenge on one
 * of its own factors.
 */
package com.obrarel.techinspecao.stubs

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Substituto simples do GoTrue (login do Supabase, /auth/v1): e-mail e senha das pessoas de
 * stubs/dados.json, tokens no formato JWT (HS256, com sub, email, exp e aal: aal1 depois da senha,
 * aal2 depois do código), renovação, os fatores da pessoa, cadastro de autenticador TOTP, desafio e
 * confirmação do código (RFC 6238: SHA1, 30 s, 6 dígitos) e saída. Erros no formato do GoTrue
 * ({code, error_code, msg}).
 */
internal object GoTrueSubstituto {
    private val SEGREDO = "segredo-dos-tokens-da-bancada".toByteArray()

    /** Quem fez a chamada: a sessão do token e o nível (aal) que o token carrega. */
    class Chamador(val sessao: Estado.SessaoServidor, val aal: String) {
        val usuario: JSONObject get() = sessao.usuario
        val id: String get() = usuario.getString("id")
    }

    fun atender(e: Estado, p: Pedido): Resposta {
        val rota = p.caminho.removePrefix("/auth/v1")
        val fator = Regex("/factors/([^/]+)(/challenge|/verify)?").matchEntire(rota)
        return when {
            p.metodo == "POST" && rota == "/token" && p.parametro("grant_type") == "password" -> entrar(e, p.json())
            p.metodo == "POST" && rota == "/token" && p.parametro("grant_type") == "refresh_token" -> renovar(e, p.json())
            p.metodo == "GET" && rota == "/user" -> json(200, usuario(e, exigir(e, p).usuario))
            p.metodo == "POST" && rota == "/factors" -> cadastrar(e, exigir(e, p), p.json())
            p.metodo == "POST" && rota == "/logout" -> {
                e.sessoes.remove(exigir(e, p).sessao.id)
                Resposta(204)
            }
            fator != null -> {
                val c = exigir(e, p)
                val f = e.fatores[fator.groupValues[1]]?.takeIf { it.usuarioId == c.id }
                    ?: throw falha(404, "mfa_factor_not_found", "Factor not found")
                when {
                    p.metodo == "DELETE" && fator.groupValues[2] == "" -> {
                        if (f.status == "verified" && c.aal != "aal2") throw falha(422, "insufficient_aal", "AAL2 required to unenroll verified factor")
                        e.fatores.remove(f.id)
                        json(200, JSONObject().put("id", f.id))
                    }
                    p.metodo == "POST" && fator.groupValues[2] == "/challenge" -> {
                        val d = Estado.Desafio(Estado.novoId(), f.id, agora() + 300)
                        e.desafios[d.id] = d
                        json(200, JSONObject().put("id", d.id).put("type", "totp").put("expires_at", d.venceEm))
                    }
                    p.metodo == "POST" && fator.groupValues[2] == "/verify" -> verificar(e, c, f, p.json())
                    else -> throw falha(405, "method_not_allowed", "Method not allowed")
                }
            }
            else -> throw falha(404, "not_found", "Not found")
        }
    }

    private fun entrar(e: Estado, corpo: JSONObject): Resposta {
        val u = e.usuarioPorEmail(corpo.optString("email"))
            ?.takeIf { it.getString("password") == corpo.optString("password") }
            ?: throw falha(400, "invalid_credentials", "Invalid login credentials")
        val s = Estado.SessaoServidor(Estado.novoId(), u, "aal1")
        e.sessoes[s.id] = s
        return emitir(s)
    }

    private fun renovar(e: Estado, corpo: JSONObject): Resposta {
        val s = e.sessoes.values.firstOrNull { it.refresh.isNotEmpty() && it.refresh == corpo.optString("refresh_token") }
            ?: throw falha(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        return emitir(s)
    }

    private fun cadastrar(e: Estado, c: Chamador, corpo: JSONObject): Resposta {
        if (corpo.optString("factor_type") != "totp") throw falha(422, "validation_failed", "factor_type must be totp")
        if (c.aal != "aal2" && e.fatores.values.any { it.usuarioId == c.id && it.status == "verified" }) {
            throw falha(422, "insufficient_aal", "AAL2 required to enroll a new factor")
        }
        val nome = corpo.optString("friendly_name")
        val f = Estado.Fator(Estado.novoId(), c.id, Totp.novoSegredo(), "unverified", nome, Estado.agora())
        e.fatores[f.id] = f
        val emissor = corpo.optString("issuer").ifBlank { "Obrarel Ops" }.replace(" ", "%20")
        val uri = "otpauth://totp/$emissor:${c.usuario.getString("email")}?secret=${f.segredo}&issuer=$emissor"
        // qr_code is always an empty string here, whereas GoTrue returns an SVG image of the
        // enrollment code, so only secret and uri carry the factor to the app.
        return json(200, JSONObject().put("id", f.id).put("type", "totp").put("friendly_name", nome)
            .put("totp", JSONObject().put("qr_code", "").put("secret", f.segredo).put("uri", uri)))
    }

    private fun verificar(e: Estado, c: Chamador, f: Estado.Fator, corpo: JSONObject): Resposta {
        val d = e.desafios[corpo.optString("challenge_id")]?.takeIf { it.fatorId == f.id }
            ?: throw falha(404, "mfa_challenge_not_found", "Challenge not found")
        if (d.venceEm < agora()) {
            e.desafios.remove(d.id)
            throw falha(422, "mfa_challenge_expired", "Challenge has expired")
        }
        if (!Totp.valido(f.segredo, corpo.optString("code"))) {
            throw falha(422, "mfa_verification_failed", "Invalid TOTP code entered")
        }
        e.desafios.remove(d.id)
        f.status = "verified"
        c.sessao.aal = "aal2"
        return emitir(c.sessao)
    }

    private fun usuario(e: Estado, u: JSONObject) = JSONObject()
        .put("id", u.getString("id")).put("aud", "authenticated").put("role", "authenticated").put("email", u.getString("email"))
        .put("factors", JSONArray(e.fatores.values.filter { it.usuarioId == u.getString("id") }.map {
            JSONObject().put("id", it.id).put("friendly_name", it.nome).put("factor_type", "totp")
                .put("status", it.status).put("created_at", it.criadoEm).put("updated_at", it.criadoEm)
        }))

    // Novo par de tokens para a sessão; o refresh token anterior deixa de valer.
    private fun emitir(s: Estado.SessaoServidor): Resposta {
        val exp = agora() + Bancada.duracaoToken
        s.refresh = Totp.novoSegredo()
        val claims = JSONObject()
            .put("sub", s.usuario.getString("id")).put("email", s.usuario.getString("email"))
            .put("exp", exp).put("iat", agora()).put("aal", s.aal).put("session_id", s.id)
            .put("role", "authenticated").put("aud", "authenticated")
        return json(200, JSONObject()
            .put("access_token", jwt(claims)).put("token_type", "bearer").put("expires_in", Bancada.duracaoToken)
            .put("expires_at", exp).put("refresh_token", s.refresh)
            .put("user", JSONObject().put("id", s.usuario.getString("id")).put("email", s.usuario.getString("email"))))
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun assinar(texto: String) =
        b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(SEGREDO, "HmacSHA256")) }.doFinal(texto.toByteArray()))

    private fun jwt(claims: JSONObject): String {
        val corpo = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return corpo + "." + assinar(corpo)
    }

    /** A sessão de um token válido (assinatura, validade e sessão ainda aberta), ou null. */
    fun chamador(e: Estado, token: String?): Chamador? = runCatching {
        val partes = token!!.split(".")
        if (partes.size != 3 || assinar(partes[0] + "." + partes[1]) != partes[2]) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(partes[1])))
        if (claims.getLong("exp") <= agora()) return null
        Chamador(e.sessoes[claims.getString("session_id")] ?: return null, claims.getString("aal"))
    }.getOrNull()

    private fun exigir(e: Estado, p: Pedido): Chamador =
        chamador(e, p.token) ?: throw falha(401, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is expired or session ended")

    private fun falha(status: Int, codigo: String, msg: String) =
        Falha(json(status, JSONObject().put("code", status).put("error_code", codigo).put("msg", msg)))

    private fun agora() = System.currentTimeMillis() / 1000
}

/** Códigos do autenticador (RFC 6238: HMAC-SHA1, passos de 30 s, 6 dígitos), segredo em base32. */
object Totp {
    private const val ALFABETO = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun codigo(segredo: String, instanteMs: Long = System.currentTimeMillis()): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(base32(segredo), "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(instanteMs / 1000 / 30).array())
        val o = h[h.size - 1].toInt() and 0xf
        val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return (n % 1_000_000).toString().padStart(6, '0')
    }

    // Aceita o passo atual e um de cada lado, pela diferença de relógio.
    fun valido(segredo: String, digitado: String): Boolean {
        val agora = System.currentTimeMillis()
        return (-1..1).any { codigo(segredo, agora + it * 30_000L) == digitado.trim() }
    }

    fun novoSegredo(): String {
        val bytes = ByteArray(20).also { SecureRandom().nextBytes(it) }
        val bits = bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
        return bits.chunked(5).joinToString("") { ALFABETO[it.padEnd(5, '0').toInt(2)].toString() }
    }

    private fun base32(texto: String): ByteArray {
        val bits = texto.uppercase().filter { it in ALFABETO }.map { ALFABETO.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        return bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
    }
}
