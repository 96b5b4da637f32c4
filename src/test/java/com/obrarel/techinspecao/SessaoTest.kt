/*
 * Covers the session lifecycle against the stub server: sign-out, the 20-minute idle limit,
 * sessions the server drops, token renewal, and how server errors map to statuses. The idle tests
 * fake a fresh process by zeroing the in-memory timestamp and writing a stored one 21 minutes
 * back, so Inatividade decides from the stored time. Clearing Bancada.estado.sessoes is how a test
 * makes the server refuse the current token.
 */
package com.obrarel.techinspecao

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import com.obrarel.techinspecao.data.auth.Acesso
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.Supabase
import com.obrarel.techinspecao.data.sessao.Inatividade
import com.obrarel.techinspecao.stubs.Bancada
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Trabalho 2: a sessão salva, a saída, os 20 minutos sem uso e a sessão recusada pelo servidor. */
class SessaoTest : AppTeste() {
    /**
     * One minute past the limit, so expiry is certain.
     */
    private val vinteEUmMinutos = 21 * 60 * 1000L

    // Como um processo novo (nada em memória) com a última atividade gravada há 21 minutos.
    private fun semUsoHa21Minutos() {
        // Reflection reaches the private field; zeroing it leaves only the stored time written on
        // the next line.
        Inatividade.javaClass.getDeclaredField("ultimaEmMemoria").apply { isAccessible = true }.setLong(Inatividade, 0L)
        Inatividade.registrar(contexto, System.currentTimeMillis() - vinteEUmMinutos)
    }

    @Test fun sessaoSalvaVoltaESairEncerra() {
        entrar()
        abrirApp()
        esperar("Módulos")
        clicar("Sair")
        esperar("Entrar")
        assertFalse(AuthApiService.logado(contexto))
        esperarQue(5_000) { Bancada.estado.sessoes.isEmpty() }
    }

    @Test fun vinteMinutosSemUsoEncerramComAviso() {
        // Ao voltar ao app depois de 20 minutos em segundo plano.
        entrar()
        abrirApp()
        esperar("Módulos")
        // CREATED and then RESUMED mimic going to the background and coming back; the warning
        // shows on resume.
        cena.moveToState(Lifecycle.State.CREATED)
        semUsoHa21Minutos()
        cena.moveToState(Lifecycle.State.RESUMED)
        esperar(Inatividade.MENSAGEM)
        assertFalse(AuthApiService.logado(contexto))
        cena.close()
        // Ao abrir o app de novo depois de 20 minutos.
        entrar()
        // Here the stale time is written after sign-in but before the activity starts, so the
        // check happens at launch.
        semUsoHa21Minutos()
        abrirApp()
        esperar(Inatividade.MENSAGEM)
        assertFalse(AuthApiService.logado(contexto))
    }

    @Test fun sessaoRecusadaPeloServidorEncerra() {
        entrar()
        abrirApp()
        esperar("Inspeção")
        Bancada.estado.sessoes.clear()
        clicar("Atualizar Central e módulos")
        esperar("Sua sessão expirou. Entre novamente.")
        assertFalse(AuthApiService.logado(contexto))
        // Recusada numa tela do módulo, também encerra; de novo depois de entrar outra vez no mesmo app.
        repeat(2) {
            digitar("E-mail", Bancada.INSPETOR)
            digitar("Senha", Bancada.SENHA_INSPETOR)
            clicar("Entrar")
            esperar("Digite o código que o aplicativo autenticador mostra agora.")
            digitar("Código", Bancada.codigoDe(Bancada.INSPETOR))
            clicar("Confirmar")
            clicar("Inspeção")
            esperarQue { runCatching { regra.onNodeWithText("Atualizar agora").assertIsEnabled() }.isSuccess }
            Bancada.estado.sessoes.clear()
            clicar("Atualizar agora")
            esperar("Entrar")
            assertFalse(AuthApiService.logado(contexto))
        }
    }

    @Test fun venceuContaVinteMinutosDaUltimaAtividade() {
        assertFalse(Inatividade.venceu(contexto, 10_000_000))
        Inatividade.registrar(contexto, 1_000_000)
        Inatividade.registrar(contexto, 1_004_999) // dentro de 5 s não grava
        // Starting at 1_000_000, the limit of 1_200_000 ms ends at 2_200_000: one millisecond
        // earlier is still valid, and 2_200_000 itself has expired.
        assertFalse(Inatividade.venceu(contexto, 2_199_999))
        assertTrue(Inatividade.venceu(contexto, 2_200_000))
        // A write 5 000 ms after the last one is stored and moves the deadline to 2_205_000.
        Inatividade.registrar(contexto, 1_005_000)
        assertFalse(Inatividade.venceu(contexto, 2_200_000))
    }

    @Test fun tokenRenovadoOuSessaoEncerrada() {
        // With a 30-second lifetime, the next token() call renews the pair.
        Bancada.duracaoToken = 30
        entrar()
        val antes = Supabase.sessao(contexto)!!
        assertEquals(Bancada.INSPETOR, antes.email)
        assertEquals("aal2", antes.nivel)
        assertEquals(Bancada.estado.usuarioPorEmail(Bancada.INSPETOR)!!.getString("id"), antes.userId)
        // Perto de vencer, o par é renovado e a sessão continua a mesma pessoa no mesmo nível.
        Supabase.token(contexto)
        assertNotEquals(antes.refreshToken, Supabase.sessao(contexto)!!.refreshToken)
        assertEquals("aal2", Supabase.sessao(contexto)!!.nivel)
        // Sem conexão, a sessão aal2 guardada vale; depois, a recusada pelo servidor é encerrada.
        Bancada.duracaoToken = 3600
        Supabase.token(contexto)
        // With the base set to a closed local port the call cannot connect, and the stored aal2
        // session still gives Liberado.
        Supabase.base = "https://127.0.0.1:1"
        assertEquals(Acesso.Liberado, AuthApiService.currentSession(contexto).getOrThrow())
        Supabase.base = Bancada.BASE
        Bancada.estado.sessoes.clear()
        // The server is back but the sessions are cleared: the 401 comes back as an ApiException
        // and the local session is dropped.
        assertEquals(401, (AuthApiService.currentSession(contexto).exceptionOrNull() as ApiException).status)
        assertFalse(AuthApiService.logado(contexto))
    }

    @Test fun erroDoServidorViraSessaoEncerradaSo401() {
        // A 401 gets a fixed message, whatever the body says.
        val recusada = Supabase.erroDe(401, JSONObject().put("code", "PGRST301").put("message", "JWT expired"), "")
        assertEquals(401, recusada.status)
        assertEquals("Sessão encerrada. Entre novamente.", recusada.message)
        // A 400 keeps its status and takes its code from error_code.
        val senha = Supabase.erroDe(400, JSONObject().put("error_code", "invalid_credentials").put("msg", "Invalid login credentials"), "")
        assertEquals(400, senha.status)
        assertEquals("invalid_credentials", senha.code)
        // A 403 with hint mfa_required becomes a 401 with the server's message, so a missing
        // second factor ends the session like an expired token.
        val semAal2 = Supabase.erroDe(403, JSONObject().put("message", "Exige o código.").put("hint", "mfa_required"), "")
        assertEquals(401, semAal2.status)
        assertEquals("Exige o código.", semAal2.message)
        // With an empty body, the fallback text passed as the third argument becomes the message.
        assertEquals("Erro 500.", Supabase.erroDe(500, JSONObject(), "Erro 500.").message)
    }
}
