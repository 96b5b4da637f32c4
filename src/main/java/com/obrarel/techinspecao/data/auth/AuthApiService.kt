package com.obrarel.techinspecao.data.auth

import android.content.Context
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.MarcaEmpresa
import com.obrarel.techinspecao.data.remote.Supabase
import java.io.IOException
import org.json.JSONObject

private const val ACESSOS_MODULOS_PREFS = "acessos_modulos"

/**
 * Autenticação contra o back-end (e-mail e senha mais autenticador).
 */
object AuthApiService {

    /**
     * Etapa 1: primeiro fator (e-mail e senha). Conta com autenticador já
     * cadastrado pede o código; conta sem autenticador recebe o cadastro.
     * Erros já vêm em português.
     */
    fun signIn(context: Context, email: String, senha: String): Result<Acesso> {
        // Clears every cached module result, for all accounts, before a new sign-in can write its
        // own.
        limparCacheDeAcesso(context)
        return runCatching {
            Supabase.entrarComSenha(context, email, senha)
            proximoPasso(context)
        }.recoverCatching { e ->
            throw IllegalStateException(friendly(context, e, "E-mail ou senha incorretos."))
        }
    }

    /**
     * Etapa 2: confirma o código do autenticador. Erros já vêm em português.
     */
    fun confirmarCodigo(
        context: Context,
        fatorId: String,
        codigo: String,
    ): Result<Acesso> = runCatching {
        Supabase.confirmarCodigo(context, fatorId, codigo)
        proximoPasso(context)
    }.recoverCatching { e ->
        throw IllegalStateException(
            friendly(context, e, "Código incorreto ou vencido."),
        )
    }

    /**
     * Valida a sessão salva. Sem rede, confia na sessão local se ela já está
     * no nível aal2; sessão recusada (401/403) é encerrada.
     */
    fun currentSession(context: Context): Result<Acesso> = runCatching {
        val sessao = Supabase.sessao(context)
            ?: throw IllegalStateException("Sessão não iniciada.")
        try {
            proximoPasso(context)
        } catch (e: IOException) {
            // Offline, only a session already at aal2 counts as granted; an aal1 session still
            // needs the server.
            if (sessao.nivel == "aal2") Acesso.Liberado else throw e
        } catch (e: ApiException) {
            // A refused session is ended before the error is rethrown, so logado turns false.
            if (e.status == 401 || e.status == 403) signOut(context)
            throw e
        }
    }

    fun logado(context: Context): Boolean = Supabase.sessao(context) != null

    fun email(context: Context): String? = Supabase.sessao(context)?.email
    fun usuarioId(context: Context): String? = Supabase.sessao(context)?.userId

    fun signOut(context: Context) {
        Supabase.sair(context)
        limparCacheDeAcesso(context)
    }

    private fun proximoPasso(context: Context): Acesso {
        val sessao = Supabase.sessao(context)
            ?: throw IllegalStateException("Sessão não iniciada.")
        // Chegou ao nível 2 → a conta tem autenticador verificado.
        if (sessao.nivel == "aal2") {
            conferirEmpresa(context)
            return Acesso.Liberado
        }
        // Nível 1: há autenticador verificado? Confere o estado real na conta.
        val fatores = Supabase.usuario(context).optJSONArray("factors")
        // A missing factors array counts as zero factors.
        val totp = (0 until (fatores?.length() ?: 0))
            .mapNotNull { fatores?.optJSONObject(it) }
            .filter { it.optString("factor_type") == "totp" }
        totp.firstOrNull { it.optString("status") == "verified" }?.let {
            return Acesso.Autenticador(it.getString("id"))
        }
        // Sem autenticador verificado: limpa registros incompletos e cadastra do zero.
        totp.forEach { Supabase.removerFator(context, it.getString("id")) }
        val fator = Supabase.cadastrarAutenticador(context)
        val totpData = fator.optJSONObject("totp") ?: JSONObject()
        return Acesso.Cadastro(
            fatorId = fator.getString("id"),
            chave = totpData.optString("secret"),
            endereco = totpData.optString("uri"),
        )
    }

    /**
     * O app é exclusivo de pessoas numa organização ATIVA. Usuário avulso ou
     * organização suspensa não entra. Sem retorno (ausência ou null), nega;
     * falha de rede sobe como `IOException` para o chamador.
     */
    private fun conferirEmpresa(context: Context) {
        // A null result or anything other than an object is denied with a 403.
        val organizacao = Supabase.rpc(context, "my_organization") as? JSONObject
            ?: throw ApiException(
                "Sua conta não está ligada a uma empresa. Fale com o administrador.",
                "no_organization",
                403,
            )
        // The slug is stored before the status check, so a suspended organization's slug is still
        // remembered; a blank slug is passed as null.
        MarcaEmpresa.lembrarEmpresa(context, organizacao.optString("slug").takeIf { it.isNotBlank() })
        if (organizacao.optString("status") != "active") {
            throw ApiException(
                "O acesso da sua empresa está suspenso. Fale com o administrador.",
                "organization_inactive",
                403,
            )
        }
    }

    /**
     * Permissão real (não o papel): o módulo Inspeção vem ligado na conta da
     * organização E a conta tem pelo menos uma permissão operacional.
     *
     * Falha de rede: devolve o último resultado salvo dessa conta (ou `false`
     * sem cache). `signOut` acontece SÓ em `401`; em outros erros do servidor
     * o cache zera, mas a sessão fica viva.
     */
    fun temAcessoInspecao(context: Context): Boolean {
        val userId = usuarioId(context) ?: return false
        val prefs = context.getSharedPreferences(ACESSOS_MODULOS_PREFS, Context.MODE_PRIVATE)
        val chave = "inspection:$userId"
        return try {
            val organizacao = Supabase.rpc(context, "my_organization") as? JSONObject
            if (organizacao == null) {
                prefs.edit().remove(chave).apply()
                return false
            }
            // The permissions RPC runs only when the organization is active and has the inspection
            // module on; a non-object result counts as no permissions.
            val libera = organizacao.optString("status") == "active" &&
                organizacao.optJSONObject("modules")?.optBoolean("inspection") == true &&
                (Supabase.rpc(context, "current_user_permissions") as? JSONObject ?: JSONObject())
                    .let { it.optBoolean("view_inspections") || it.optBoolean("perform_inspections") }
            // Cached per user so a later offline call can reuse it.
            prefs.edit().putBoolean(chave, libera).apply()
            libera
        } catch (e: IOException) {
            // Offline: last saved result for this user, or false if none.
            prefs.getBoolean(chave, false)
        } catch (e: ApiException) {
            // Any server error drops the cache; only 401 also ends the session.
            prefs.edit().remove(chave).apply()
            if (e.status == 401) signOut(context)
            throw e
        } catch (e: Exception) {
            prefs.edit().remove(chave).apply()
            throw e
        }
    }

    private fun limparCacheDeAcesso(context: Context) {
        context.getSharedPreferences(ACESSOS_MODULOS_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun friendly(context: Context, error: Throwable, padrao: String): String {
        val mensagem = when {
            error is IOException ->
                "Sem conexão com o Sistema Vértice. Confira a internet e tente de novo."
            error is ApiException -> when (error.code) {
                "invalid_grant", "invalid_credentials" -> padrao
                "email_not_confirmed" -> "Confirme o e-mail da conta antes de entrar."
                "user_banned" -> "Esta conta está desativada. Fale com o administrador."
                "mfa_challenge_expired", "mfa_verification_failed" ->
                    "Código incorreto ou vencido. Confira o relógio do celular e tente o código atual."
                "over_request_rate_limit", "over_email_send_rate_limit", "too_many_requests" ->
                    "Muitas tentativas. Aguarde um pouco e tente de novo."
                else -> error.message ?: "Não foi possível entrar."
            }
            else -> error.message ?: "Não foi possível entrar."
        }
        // A 403, such as no organization or a suspended one, ends the session that the earlier
        // step created, so no half-authorized session is kept.
        if (error is ApiException && error.status == 403) signOut(context)
        return mensagem
    }
}
