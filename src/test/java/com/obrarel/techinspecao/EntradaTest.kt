/*
 * Drives the login screen and the authentication service against Bancada. It covers first-time
 * authenticator enrollment after a wrong password, and login with a code after a wrong code. It
 * also covers the company logo cached for offline starts, and direct service calls. Those calls
 * show an unconfirmed enrollment being replaced on the next sign-in, and a suspended organisation
 * being refused after a correct code, with the started session closed. UI tests check the
 * resulting factors or session level in Bancada's state and in Supabase.
 */
package com.obrarel.techinspecao

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.obrarel.techinspecao.data.auth.Acesso
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.remote.Supabase
import com.obrarel.techinspecao.stubs.Bancada
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Trabalhos 1 e 3: a tela de abertura, com o login e o autenticador, e a marca da empresa. */
class EntradaTest : AppTeste() {
    @Test fun novatoCadastraOAutenticadorDepoisDeErrarASenha() {
        abrirApp()
        esperar("Entrar")
        // The e-mail field starts empty, so plain input is enough. The password uses replacement
        // so the second attempt overwrites the wrong one.
        regra.onNodeWithText("E-mail").performTextInput(Bancada.NOVATO)
        digitar("Senha", "senha-errada")
        clicar("Entrar")
        esperar("E-mail ou senha incorretos.")
        digitar("Senha", Bancada.SENHA_NOVATO)
        clicar("Entrar")
        // A chave e o endereço aparecem para o aplicativo autenticador; o teste lê a chave da tela.
        esperar("Cadastre esta conta", parcial = true)
        // The key is found as a text of 32 base32 characters (A–Z and 2–7), not by a label.
        val chave = regra.onNode(SemanticsMatcher("chave") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("[A-Z2-7]{32}").matches(it.text) }
        }).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        esperar("otpauth://totp/Obrarel%20Ops:${Bancada.NOVATO}?secret=$chave", parcial = true)
        // Bancada computes the current code from the same key read off the screen, just as an
        // authenticator app would.
        digitar("Código", Bancada.codigo(chave))
        clicar("Confirmar")
        esperar("Módulos")
        val id = Bancada.estado.usuarioPorEmail(Bancada.NOVATO)!!.getString("id")
        // Exactly one factor is left for the new user, and it is verified.
        assertEquals(listOf("verified"), Bancada.estado.fatores.values.filter { it.usuarioId == id }.map { it.status })
    }

    @Test fun inspetorEntraComOCodigoDepoisDeErrarOCodigo() {
        abrirApp()
        esperar("Entrar")
        regra.onNodeWithText("E-mail").performTextInput(Bancada.INSPETOR)
        digitar("Senha", Bancada.SENHA_INSPETOR)
        clicar("Entrar")
        esperar("Digite o código que o aplicativo autenticador mostra agora.")
        // A five-character code cannot match, so the app must show the error and allow a retry.
        digitar("Código", "12345")
        clicar("Confirmar")
        esperar("Código incorreto ou vencido. Confira o relógio do celular e tente o código atual.")
        digitar("Código", Bancada.codigoDe(Bancada.INSPETOR))
        clicar("Confirmar")
        esperar("Módulos")
        // aal2 is the session level reached only after the second factor is confirmed.
        assertEquals("aal2", Supabase.sessao(contexto)!!.nivel)
    }

    @Test fun marcaDaEmpresaFicaParaUsoSemConexao() {
        abrirApp()
        esperar("Obrarel Navegação")
        regra.onNodeWithContentDescription("Obrarel Navegação").assertExists()
        // Closing the first activity makes the second launch a cold start.
        cena.close()
        // Segunda abertura sem servidor: a marca vem do que a primeira guardou.
        Supabase.base = "https://127.0.0.1:1"
        abrirApp()
        esperar("Entrar")
        esperar("Obrarel Navegação")
        regra.onNodeWithContentDescription("Obrarel Navegação").assertExists()
        // The logo file in filesDir is non-empty, which shows the first run stored it.
        assertTrue(contexto.filesDir.resolve("marca-logo.img").length() > 0)
    }

    @Test fun cadastroRecomecaEEmpresaSuspensaNaoEntra() {
        // Um cadastro não confirmado é apagado e recomeçado no próximo login.
        val primeiro = AuthApiService.signIn(contexto, Bancada.NOVATO, Bancada.SENHA_NOVATO).getOrThrow() as Acesso.Cadastro
        val segundo = AuthApiService.signIn(contexto, Bancada.NOVATO, Bancada.SENHA_NOVATO).getOrThrow() as Acesso.Cadastro
        val id = Bancada.estado.usuarioPorEmail(Bancada.NOVATO)!!.getString("id")
        // Only the second enrollment's factor remains for the user; the first was removed.
        assertEquals(listOf(segundo.fatorId), Bancada.estado.fatores.values.filter { it.usuarioId == id }.map { it.id })
        // The restarted enrollment issues a new secret, not the old one.
        assertNotEquals(primeiro.chave, segundo.chave)
        // Empresa suspensa: o código certo não libera e a sessão começada é encerrada.
        Bancada.estado.organizacao.put("status", "suspended")
        val passo = AuthApiService.signIn(contexto, Bancada.INSPETOR, Bancada.SENHA_INSPETOR).getOrThrow() as Acesso.Autenticador
        val erro = AuthApiService.confirmarCodigo(contexto, passo.fatorId, Bancada.codigoDe(Bancada.INSPETOR)).exceptionOrNull()
        assertEquals("O acesso da sua empresa está suspenso. Fale com o administrador.", erro?.message)
        // After the refusal, the service reports no logged-in session.
        assertFalse(AuthApiService.logado(contexto))
    }
}
