/*
 * Opens the About screen and checks that each link sends an intent with the expected action and
 * address, and that Abrir chamado appears only after signing in.
 */
package com.obrarel.techinspecao

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Trabalho 16: a tela Sobre, os seus links e a entrada do chamado só para quem entrou. */
class SobreTest : AppTeste() {
    private fun abriu(link: String, acao: String, endereco: String) {
        clicar(link)
        // Robolectric records started activities, so this gives the intent the tap sent without
        // opening anything.
        val intent = shadowOf(contexto as Application).nextStartedActivity
        assertEquals(acao, intent.action)
        assertEquals(endereco, intent.dataString)
    }

    @Test fun linksAbremForaDoAppESemSessaoNaoHaChamado() {
        abrirApp()
        clicar("Sobre")
        esperar("Recursos e suporte")
        assertEquals(0, regra.onAllNodesWithText("Abrir chamado").fetchSemanticsNodes().size)
        abriu("Site", Intent.ACTION_VIEW, "https://www.empresa-exemplo.example")
        abriu("E-mail", Intent.ACTION_SENDTO, "mailto:suporte@empresa-exemplo.example")
        abriu("WhatsApp", Intent.ACTION_VIEW, "https://wa.me/5500000000000")
        // Sem aplicativo que abra o link, o aviso aparece na tela.
        shadowOf(contexto as Application).checkActivities(true)
        clicar("Manual do usuário")
        esperar("Nenhum aplicativo neste celular abre o manual.")
    }

    @Test fun comSessaoAbreOChamado() {
        entrar()
        abrirApp()
        esperar("Módulos")
        clicar("Sobre")
        clicar("Abrir chamado")
        esperar("Descrição curta")
    }
}
