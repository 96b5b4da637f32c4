package com.obrarel.techinspecao

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.obrarel.techinspecao.data.atualizacao.AtualizacaoApp
import com.obrarel.techinspecao.data.auth.Acesso
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.remote.Supabase
import com.obrarel.techinspecao.data.sessao.Inatividade
import com.obrarel.techinspecao.stubs.Bancada
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Base dos testes de trabalho: a bancada ligada e o app aberto pela MainActivity, como a pessoa o usa. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
abstract class AppTeste {
    // Os efeitos correm na thread principal, como no app: o padrão (Unconfined) seguiria na thread
    // de IO depois de um withContext(Dispatchers.IO), e a navegação dali falha.
    private val despachante = StandardTestDispatcher()
    @get:Rule(order = 1) val regra = createEmptyComposeRule(despachante)
    // Por fora da regra do Compose: o que os efeitos ainda escrevem quando ela termina (o cursor que
    // pisca) é aplicado aqui, e o despacho do Compose para isso roda antes que o Robolectric esvazie a
    // fila da thread principal; perdido, o Compose deixaria de aplicar as mudanças e o teste seguinte
    // esperaria sossego para sempre.
    @get:Rule(order = 0) val aplicarMudancas = object : ExternalResource() {
        override fun after() {
            shadowOf(Looper.getMainLooper()).idle()
            Snapshot.sendApplyNotifications()
        }
    }
    // Toda espera por ociosidade (inclusive a do performScrollTo, que rola por uma corrotina) roda os efeitos na fila.
    private val efeitos = object : IdlingResource {
        override fun getName() = "efeitos do app"
        override fun isIdleNow(): Boolean = true.also { despachante.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }
    protected val contexto: Context get() = ApplicationProvider.getApplicationContext()
    protected lateinit var cena: ActivityScenario<MainActivity>

    @Before fun prepararBancada() {
        IdlingRegistry.getInstance().register(efeitos)
        Bancada.iniciar()
        // Os objetos do app sobrevivem de um teste a outro na mesma sandbox; os dados do aparelho não.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        for (campo in listOf("prefs", "memoria")) {
            Supabase.javaClass.getDeclaredField(campo).apply { isAccessible = true }.set(Supabase, null)
        }
        Inatividade.javaClass.getDeclaredField("ultimaEmMemoria").apply { isAccessible = true }.setLong(Inatividade, 0L)
        // O FileProvider guarda as pastas (cache/) do primeiro teste, e cada teste tem as suas.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // A versão nova da bancada fica adiada, salvo no teste da atualização.
        AtualizacaoApp.adiar(contexto, 8)
    }

    @After fun soltarEfeitos() {
        // A atividade aberta no teste não fica viva para o próximo (ele esperaria a tela dela sossegar).
        if (::cena.isInitialized) cena.close()
        IdlingRegistry.getInstance().unregister(efeitos)
    }

    /** Entra como a pessoa já cadastrada no autenticador, como a tela de abertura faria. */
    protected fun entrar(email: String = Bancada.INSPETOR, senha: String = Bancada.SENHA_INSPETOR) {
        val passo = AuthApiService.signIn(contexto, email, senha).getOrThrow() as Acesso.Autenticador
        AuthApiService.confirmarCodigo(contexto, passo.fatorId, Bancada.codigoDe(email)).getOrThrow()
    }

    protected fun abrirApp(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { cena = it }

    protected fun esperar(texto: String, parcial: Boolean = false, ms: Long = 15_000) =
        esperarQue(ms) { regra.onAllNodesWithText(texto, parcial).fetchSemanticsNodes().isNotEmpty() }

    /** Espera a condição, deixando os efeitos do app correrem enquanto isso. */
    protected fun esperarQue(ms: Long = 15_000, condicao: () -> Boolean) = regra.waitUntil(ms) {
        despachante.scheduler.runCurrent()
        condicao()
    }

    protected fun digitar(campo: String, texto: String) = regra.onNodeWithText(campo).performTextReplacement(texto)

    protected fun clicar(texto: String) {
        esperar(texto)
        // Com o texto repetido (o botão e o diálogo), vale o último: o do diálogo aberto por cima.
        val nos = regra.onAllNodesWithText(texto)
        nos[nos.fetchSemanticsNodes().size - 1].apply { runCatching { performScrollTo() } }.performClick()
        regra.waitForIdle()
    }
}
