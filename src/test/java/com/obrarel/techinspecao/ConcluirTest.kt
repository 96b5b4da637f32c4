package com.obrarel.techinspecao

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obrarel.techinspecao.data.repository.InspecaoRepository
import com.obrarel.techinspecao.stubs.Bancada
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Drives the conclusion screen through the UI and checks the result in Bancada's tables. The first
 * test concludes with a required item unanswered, sees the server refuse it, then answers the item
 * and signs successfully. The second test changes the inspection on the server behind the app's
 * known revision, so signing is refused and the inspection is blocked until checked against the
 * server.
 */
class ConcluirTest : InspecaoTeste() {
    // Trabalho 12: o aviso dos obrigatórios sem resposta e a recusa do servidor; a declaração; as
    // observações guardadas em rascunho; a conclusão assinada, com o resultado.
    @Test fun concluirEAssinar() {
        entrar()
        abrirApp()
        novaInspecao("CHK-EMB-01 · Inspeção geral da embarcação")
        esperar("Tudo enviado ao Obrarel Ops.")
        tocar("Conforme")
        // Index 1 takes the second "Não conforme" button on screen, so the first item stays
        // Conforme.
        tocar("Não conforme", 1)
        digitarNo("O que foi encontrado *", "faltam coletes")
        clicar("Concluir e assinar")
        // The measurement item is still empty, so the app warns but still opens the signing step.
        esperar("1 item(ns) obrigatório(s) sem resposta: o servidor vai recusar a conclusão.")
        regra.onNodeWithText("Observações").performTextInput("convés limpo")
        // A declaração começa desmarcada: sem ela, não assina.
        regra.onNodeWithText("Assinar e concluir").assertIsNotEnabled()
        // The declaration is the only toggleable node on this screen.
        regra.onNode(isToggleable()).performClick()
        clicar("Assinar e concluir")
        // The server's refusal names the missing key, and the app shows it as is.
        esperar("Há itens obrigatórios sem resposta: pressao_oleo.")
        regra.onNodeWithContentDescription("Voltar").performClick()

        digitarNo("Medição (bar)", "7")
        clicar("Concluir e assinar")
        // The lowercase observation comes back upper-cased, so the draft survived leaving the
        // screen.
        esperar("CONVÉS LIMPO")
        // The declaration is not ticked again, so its checked state also survived returning.
        clicar("Assinar e concluir")
        val inspecao = Bancada.estado.tabelas.getValue("inspections").single()
        // 33,3% is one conforming answer out of three items. The second open non-conformity
        // therefore comes from the 7 bar reading, alongside the failed coletes item.
        esperar("Inspeção ${inspecao.getString("number")} concluída: reprovada, pontuação 33,3%, " +
            "2 não conformidade(s) aberta(s) para tratamento.")
        esperar("Reprovada")
        // The summary is stored upper-cased on the server, matching what the screen showed.
        assertEquals("completed" to "CONVÉS LIMPO", inspecao.getString("status") to inspecao.getString("summary"))
        val assinatura = Bancada.estado.tabelas.getValue("inspection_signatures").single()
        assertEquals("Carla Menezes" to InspecaoRepository.DECLARACAO, assinatura.getString("signer_name") to assinatura.getString("declaration"))
    }

    // Mudada em outro aparelho depois da revisão conhecida: o servidor recusa a conclusão e a
    // inspeção passa a pedir a conferência com o servidor.
    @Test fun concluirDepoisDeMudancaEmOutroAparelho() {
        entrar()
        abrirApp()
        novaInspecao("CHK-EMB-01 · Inspeção geral da embarcação")
        esperar("Tudo enviado ao Obrarel Ops.")
        val inspecao = Bancada.estado.tabelas.getValue("inspections").single()
        // Revision 0 is the one the app still holds. A save from "outro-aparelho" advances the
        // server revision past it.
        Bancada.rpc(Bancada.INSPETOR, "save_inspection_responses_checked", JSONObject()
            .put("p_inspection_id", inspecao.getString("id")).put("p_batch_id", "outro-aparelho").put("p_revision", 0)
            .put("p_responses", JSONArray(listOf("casco_integridade", "coletes").map { JSONObject().put("key", it).put("answer", "pass") })
                .put(JSONObject().put("key", "pressao_oleo").put("number_value", "4"))))
        clicar("Concluir e assinar")
        regra.onNode(isToggleable()).performClick()
        clicar("Assinar e concluir")
        // The refusal is caught before signing completes, and the app turns it into the conflict
        // message.
        esperar("A inspeção foi alterada em outro aparelho. Confira antes de concluir.")
        regra.onNodeWithContentDescription("Voltar").performClick()
        esperar("Confira com o servidor para continuar. As alterações pendentes permanecem guardadas neste aparelho.")
        // This reads the same server row object taken before the attempt, so it reflects any
        // change Bancada made in place.
        assertEquals("in_progress", inspecao.getString("status"))
    }
}
