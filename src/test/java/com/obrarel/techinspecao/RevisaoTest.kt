/*
 * Sends one answer, changes the same item on the stub server as the colleague, then checks both
 * outcomes of the review dialog. Cancelling leaves the device answer as pass. Keeping the pending
 * answers and continuing brings the server's fail and note into the local row. respostaNoAparelho
 * reads straight from Room and uses single(), so it expects the user to have exactly one
 * inspection.
 */
package com.obrarel.techinspecao

import androidx.compose.ui.test.onAllNodesWithText
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.stubs.Bancada
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Trabalho 10: conferir com o servidor a resposta que outra pessoa mudou lá. */
class RevisaoTest : InspecaoTeste() {
    private fun respostaNoAparelho(chave: String) = runBlocking {
        val dao = AppDatabase.get(contexto).inspecaoDao()
        val inspecao = dao.listar(AuthApiService.usuarioId(contexto)!!).first().single()
        dao.observarRespostas(inspecao.id).first().single { it.itemKey == chave }.resposta
    }

    @Test fun conferirComOServidorCancelaEConfirma() {
        entrar()
        abrirApp()
        novaInspecao("CHK-EMB-01 · Inspeção geral da embarcação")
        tocar("Conforme")
        esperar("1 resposta(s) a enviar.")
        clicar("Enviar agora")
        esperar("Tudo enviado ao Obrarel Ops.")
        // A colega, com o acesso dado, reprova o item no servidor.
        val inspecao = Bancada.estado.tabelas.getValue("inspections").single()
        val id = inspecao.getString("id")
        val colega = Bancada.estado.usuarioPorEmail(Bancada.COLEGA)!!.getString("id")
        // Access is granted by the inspector first; the colleague's checked save then passes the
        // edit_revision read from the server row after the app's send.
        Bancada.rpc(Bancada.INSPETOR, "set_inspection_access",
            JSONObject().put("p_inspection_id", id).put("p_user_id", colega).put("p_allowed", true))
        Bancada.rpc(Bancada.COLEGA, "save_inspection_responses_checked", JSONObject().put("p_inspection_id", id)
            .put("p_batch_id", UUID.randomUUID().toString()).put("p_revision", inspecao.getLong("edit_revision"))
            .put("p_responses", JSONArray().put(JSONObject().put("key", "casco_integridade").put("answer", "fail").put("note", "corrosão na proa"))))

        tocar("Conferir com o servidor")
        esperar("Conferir alterações")
        esperar("Servidor: Não conforme · corrosão na proa")
        esperar("Neste aparelho: Conforme")
        clicar("Cancelar")
        // Waits for the dialog to close before reading Room, so the value checked is the one after
        // the cancel.
        esperarQue { regra.onAllNodesWithText("Conferir alterações").fetchSemanticsNodes().isEmpty() }
        assertEquals("pass", respostaNoAparelho("casco_integridade"))

        tocar("Conferir com o servidor")
        clicar("Manter pendentes e continuar")
        esperar("Inspeção conferida. Revise as respostas e envie as alterações pendentes.")
        // After continuing, the device holds the server's fail, while the message still asks to
        // send pending changes.
        assertEquals("fail", respostaNoAparelho("casco_integridade"))
        esperar("corrosão na proa")
    }
}
