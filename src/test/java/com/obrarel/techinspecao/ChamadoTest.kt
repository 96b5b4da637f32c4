/*
 * Tests the support-ticket flow end to end through the UI and checks NovoChamado's validation
 * rules directly. The UI test opens the form from Sobre and attaches one camera photo and one
 * gallery photo through the InspecaoTeste helpers. It submits the ticket, then reads the one
 * ticket stored in Bancada's state to check the subject, attachment count and diagnostics prefix.
 */
package com.obrarel.techinspecao

import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.obrarel.techinspecao.domain.NovoChamado
import com.obrarel.techinspecao.stubs.Bancada
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Trabalho 15: o chamado com fotos da câmera e da galeria e o diagnóstico, e o protocolo na tela. */
class ChamadoTest : InspecaoTeste() {
    @Test fun chamadoComFotosEDiagnosticoMostraOProtocolo() {
        entrar()
        abrirApp()
        esperar("Módulos")
        clicar("Sobre")
        clicar("Abrir chamado")
        // Sem a descrição curta, o envio não sai.
        esperar("Escreva o assunto do chamado.")
        regra.onNodeWithText("Enviar chamado").assertIsNotEnabled()
        regra.onNodeWithText("Descrição curta").performTextInput("App fecha ao enviar foto")
        regra.onNodeWithText("Detalhes").performTextInput("Ao tocar em Enviar agora na inspeção, o app fecha.")
        clicar("Tirar foto")
        devolverDaCamera()
        clicar("Escolher da galeria")
        devolverDaGaleria()
        // The "Foto 2" label shows the second attachment was accepted before the test checks
        // diagnostics and submits.
        esperar("Foto 2")
        esperar("Aparelho:", parcial = true)
        esperar("Pronto para enviar. Precisa de internet.")
        clicar("Enviar chamado")
        esperar("Chamado enviado")
        // single() also fails the test unless exactly one ticket reached Bancada.
        val chamado = Bancada.estado.chamados.single()
        // The protocol is not known in advance, so the expected on-screen text is taken from the
        // stored record.
        esperar(chamado.getString("protocol"))
        assertEquals("App fecha ao enviar foto", chamado.getString("subject"))
        assertEquals(2, chamado.getJSONArray("attachments").length())
        assertTrue(chamado.getString("diagnostics").startsWith("App Inspeção"))
    }

    // Regra do rascunho: a primeira falha vale, com os tamanhos contados sem os espaços das pontas.
    @Test fun problemaDoRascunho() {
        val bom = NovoChamado("problem", "Inspeção", "down", " Assunto ", "Descrição longa", "")
        assertNull(bom.problema())
        // Both module and type change here, but the module error is reported, because the first
        // failing rule wins.
        assertEquals("Escolha o módulo do chamado.", bom.copy(modulo = "Compras", tipo = "question").problema())
        assertEquals("Escolha a urgência do chamado.", bom.copy(urgencia = "Alta").problema())
        // "  ab  " trims to 2 characters and is rejected, while " Assunto " trims to 7 and passes.
        assertEquals("Escreva o assunto do chamado.", bom.copy(assunto = "  ab  ").problema())
        // "   curta    " trims to 5 characters, below the 10 the message asks for; "Descrição
        // longa" has 15.
        assertEquals("Descreva o que aconteceu (pelo menos 10 caracteres).", bom.copy(descricao = "   curta    ").problema())
        // Four attachments exceed the three-photo limit; the Uri contents are irrelevant to this
        // rule.
        assertEquals("Anexe no máximo 3 fotos.", bom.copy(fotos = List(4) { Uri.EMPTY }).problema())
    }
}
