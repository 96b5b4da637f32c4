package com.obrarel.techinspecao

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obrarel.techinspecao.data.atualizacao.AtualizacaoApp
import com.obrarel.techinspecao.data.auth.Acesso
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.remote.Supabase
import com.obrarel.techinspecao.data.sessao.Inatividade
import com.obrarel.techinspecao.stubs.Bancada
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Base dos testes de trabalho: a bancada ligada e o app aberto pela MainActivity, como a pessoa o usa. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTeste {
    @get:Rule val regra = createEmptyComposeRule()
    protected val contexto: Context get() = ApplicationProvider.getApplicationContext()
    protected lateinit var cena: ActivityScenario<MainActivity>

    @Before fun prepararBancada() {
        Bancada.iniciar()
        // Os objetos do app sobrevivem de um teste a outro na mesma sandbox; os dados do aparelho não.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        for (campo in listOf("prefs", "memoria")) {
            Supabase.javaClass.getDeclaredField(campo).apply { isAccessible = true }.set(Supabase, null)
        }
        Inatividade.javaClass.getDeclaredField("ultimaEmMemoria").apply { isAccessible = true }.setLong(Inatividade, 0L)
        // A versão nova da bancada fica adiada, salvo no teste da atualização.
        AtualizacaoApp.adiar(contexto, 8)
    }

    /** Entra como a pessoa já cadastrada no autenticador, como a tela de abertura faria. */
    protected fun entrar(email: String = Bancada.INSPETOR, senha: String = Bancada.SENHA_INSPETOR) {
        val passo = AuthApiService.signIn(contexto, email, senha).getOrThrow() as Acesso.Autenticador
        AuthApiService.confirmarCodigo(contexto, passo.fatorId, Bancada.codigoDe(email)).getOrThrow()
    }

    protected fun abrirApp(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { cena = it }

    protected fun esperar(texto: String, parcial: Boolean = false, ms: Long = 15_000) =
        regra.waitUntil(ms) { regra.onAllNodesWithText(texto, parcial).fetchSemanticsNodes().isNotEmpty() }

    protected fun clicar(texto: String) {
        esperar(texto)
        regra.onNodeWithText(texto).apply { runCatching { performScrollTo() } }.performClick()
        regra.waitForIdle()
    }
}
