/*
 * Walks the new-inspection wizard with two checklists, one of which needs equipment, then checks
 * the rows saved in the local database. The start button stays disabled until equipment is picked.
 * After starting, both rows must share one group id, the same normalized voyage number and the
 * chosen equipment.
 */
package com.obrarel.techinspecao

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.local.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "h3000dp")
class NovaInspecaoTest : AppTeste() {
    // Viagem, bem, dois checklists (um por equipamento, que cobra o equipamento) e as abas do grupo.
    @Test fun criaDuasInspecoesDaViagem() {
        entrar()
        abrirApp()
        clicar("Inspeção")
        esperar("Nova inspeção")
        // Waits for the button to be enabled, not only shown, because it appears before it can be
        // tapped.
        esperarQue { runCatching { regra.onNodeWithText("Nova inspeção").assertIsEnabled() }.isSuccess }
        clicar("Nova inspeção")
        // The spaces around the text and the lower case are deliberate: the saved value is V-012,
        // so the input is trimmed and upper-cased.
        regra.onNodeWithText("Número da viagem").performTextInput(" v-012 ")
        clicar("Bem")
        clicar("Rebocador Netuno · Rebocador")
        clicar("CHK-EMB-01 · Inspeção geral da embarcação")
        clicar("CHK-GUI-01 · Inspeção de guindaste")
        esperar("Falta escolher o equipamento.")
        esperar("Há checklist por equipamento marcado: escolha o equipamento na etapa 2.")
        regra.onNodeWithText("Iniciar inspeção (2 checklists)").assertIsNotEnabled()
        clicar("Equipamento")
        clicar("GUI-01 · Guindaste de popa")
        esperar("Tudo pronto. As respostas ficam salvas no aparelho, mesmo sem internet.")
        clicar("Iniciar inspeção (2 checklists)")
        esperar("1. Inspeção geral da embarcação")
        esperar("2. Inspeção de guindaste")

        val locais = runBlocking {
            AppDatabase.get(contexto).inspecaoDao().listar(AuthApiService.usuarioId(contexto)!!).first()
        }
        assertEquals(2, locais.size)
        // The group id is not null and both rows have the same one, so the two inspections form a
        // single group for the trip.
        assertNotNull(locais[0].grupoId)
        assertEquals(1, locais.map { it.grupoId }.distinct().size)
        assertEquals(listOf("V-012", "V-012"), locais.map { it.numeroViagem })
        assertEquals(setOf("e4a7b6c8-1f2d-4e3a-9c5b-000000000201"), locais.map { it.equipamentoId }.toSet())
    }
}
