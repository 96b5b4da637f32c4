package com.obrarel.techinspecao

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.repository.InspecaoRepository
import com.obrarel.techinspecao.stubs.Bancada
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks the home screen counters, a catalogue refresh that drops a deactivated checklist, and
 * sending an inspection created outside the UI. The counters are read through indicador, which
 * ties each value to its label.
 */
class HomeTest : AppTeste() {
    /**
     * A value counts only when a sibling node carries the label, so the same number elsewhere
     * cannot match.
     */
    private fun indicador(rotulo: String, valor: String) = esperarQue {
        regra.onAllNodes(hasText(valor) and hasAnySibling(hasText(rotulo))).fetchSemanticsNodes().isNotEmpty()
    }

    // Contadores, catálogo atualizado do servidor e o envio de uma inspeção feita sem conexão.
    @Test fun contadoresCatalogoEEnvio() {
        entrar()
        abrirApp()
        clicar("Inspeção")
        esperar("2 checklist(s) publicados, 2 bem(ns)", parcial = true)
        // The refresh button becomes enabled only after the initial load, so later clicks do not
        // race it.
        esperarQue { runCatching { regra.onNodeWithText("Atualizar agora").assertIsEnabled() }.isSuccess }
        indicador("Inspeções no aparelho", "0")
        indicador("Aguardando envio", "0")

        // No servidor, o checklist de guindaste sai de uso.
        Bancada.estado.tabelas.getValue("inspection_templates")[1].put("active", false)
        clicar("Atualizar agora")
        esperar("Checklists atualizados: 1 checklist(s), 2 bem(ns).")
        esperar("1 checklist(s) publicados, 2 bem(ns)", parcial = true)

        // Uma inspeção guardada no aparelho, ainda não enviada.
        runBlocking {
            // The inspection is created through the repository with no send, so it sits on the
            // device as pending.
            val repositorio = InspecaoRepository(contexto, AppDatabase.get(contexto))
            // The owner must be set before the catalogue is read, so the inspection belongs to the
            // logged-in user.
            repositorio.definirDono(AuthApiService.usuarioId(contexto))
            val catalogo = repositorio.catalogo.first { it != null }!!
            // With one checklist left in the catalogue, this creates one inspection, so both
            // counters show 1.
            repositorio.criarInspecoes(catalogo.checklists, catalogo.bens[0], null, "V-7")
        }
        indicador("Inspeções no aparelho", "1")
        indicador("Aguardando envio", "1")
        clicar("Enviar pendentes")
        esperar("Tudo enviado ao Painel Nimbo.")
        indicador("Aguardando envio", "0")
        val enviada = Bancada.estado.tabelas.getValue("inspections").single()
        // The voyage number given at creation reaches the server unchanged.
        assertEquals("V-7", enviada.getString("voyage_number"))
        assertEquals("in_progress", enviada.getString("status"))
    }
}
