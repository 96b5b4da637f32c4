/*
 * Builds one inspection through the repository on the device and a colleague's inspection only on
 * the stub server, then drives the list screen through both tabs, the search box and the filters.
 * The local inspection is created before the app opens, so sending it is left to the Inspeção
 * screen. The test waits on the server table, not the UI, to know that the send happened.
 */
package com.obrarel.techinspecao

import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.repository.InspecaoRepository
import com.obrarel.techinspecao.stubs.Bancada
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tall screen lets the whole list fit, so rows further down exist as nodes the finders can
 * reach.
 */
@Config(qualifiers = "h3000dp")
class ListaTest : AppTeste() {
    // A do aparelho (já enviada) e a da colega no servidor: as duas abas, a busca e os filtros.
    @Test fun inspecoesNoAparelhoENoServidor() {
        entrar()
        runBlocking {
            val repositorio = InspecaoRepository(contexto, AppDatabase.get(contexto))
            // The owner comes from the session that entrar() left, so the record belongs to the
            // signed-in user and later shows under Minhas.
            repositorio.definirDono(AuthApiService.usuarioId(contexto))
            val catalogo = repositorio.atualizarCatalogo()
            repositorio.criarInspecoes(catalogo.checklists.take(1), catalogo.bens[0], null, "N-1")
        }
        // This inspection exists only on the server, so it appears only in the server tab; with
        // the sent local one, that tab counts two.
        Bancada.rpc(Bancada.COLEGA, "start_inspection", JSONObject()
            .put("p_template_id", "c2b1a0f9-5e6d-4c3b-a291-000000000302")
            .put("p_vessel_id", "9d3f1c20-7a4b-4c1e-8b2a-000000000102")
            .put("p_asset_id", "e4a7b6c8-1f2d-4e3a-9c5b-000000000203")
            .put("p_client_id", UUID.randomUUID().toString())
            .put("p_title", "Guindaste da balsa").put("p_voyage_number", "B-33"))
        abrirApp()
        clicar("Inspeção")
        // A entrada na Inspeção envia a do aparelho.
        esperarQue { shadowOf(Looper.getMainLooper()).idle(); Bancada.estado.tabelas.getValue("inspections").size == 2 }
        clicar("Ver inspeções")
        esperar("Viagem N-1")
        esperar("Inspeção geral da embarcação")

        clicar("No Obrarel Ops")
        esperar("2 inspeção(ões) que você pode ver.")
        esperar("Também neste aparelho")
        esperar("Em andamento: com acesso dado por quem começou, dá para continuar")
        // The lower-case "b-33" still matches voyage B-33, leaving one of the two.
        regra.onNodeWithText("Buscar").performTextInput("b-33")
        esperar("1 de 2 inspeção(ões).")
        regra.onNodeWithText("Viagem N-1").assertDoesNotExist()
        regra.onNodeWithText("Balsa Tocantins I · Guindaste hidráulico (GUI-07)", substring = true).assertExists()
        clicar("✕")
        clicar("Minhas")
        esperar("1 de 2 inspeção(ões).")
        regra.onNodeWithText("Viagem B-33").assertDoesNotExist()
        regra.onNodeWithText("Viagem N-1").assertExists()
        clicar("Revisão")
        esperar("Nenhuma encontrada com essa busca.")
    }
}
