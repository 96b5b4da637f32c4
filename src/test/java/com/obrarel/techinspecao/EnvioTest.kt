package com.obrarel.techinspecao

import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.stubs.Bancada
import com.obrarel.techinspecao.stubs.texto
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks through the UI that a new inspection, its answers and its photos reach Bancada, and that
 * the edit revision stays in step. The two helpers read Bancada's tables fresh on each call. In
 * the first test, each send or photo upload raises the server revision by one, and the local row
 * must end on the same number. In the second test, another device writes an answer against the
 * revision the app knows. The app's conflicting answer stays pending while the non-conflicting one
 * is accepted.
 */
class EnvioTest : InspecaoTeste() {
    /**
     * A getter, so each use rereads the table. single() asserts there is exactly one inspection.
     */
    private val inspecaoNoServidor get() = Bancada.estado.tabelas.getValue("inspections").single()
    /**
     * Maps each item key to its answer, or to its numeric value when no answer text is stored.
     */
    private fun respostasNoServidor() = Bancada.estado.tabelas.getValue("inspection_responses")
        .associate { it.getString("item_key") to (it.texto("answer") ?: it.texto("number_value")) }

    // Trabalho 9: a inspeção começa no servidor, as respostas e a foto chegam e a revisão acompanha cada mudança.
    @Test fun enviarEConfirmarAChegada() {
        entrar()
        abrirApp()
        novaInspecao("CHK-EMB-01 · Inspeção geral da embarcação")
        esperar("Tudo enviado ao Obrarel Ops.")
        esperar("${inspecaoNoServidor.getString("number")} · Rebocador Netuno")
        assertEquals("in_progress", inspecaoNoServidor.getString("status"))
        tocar("Conforme")
        digitarNo("Medição (bar)", "3")
        // Answers are queued locally until "Enviar agora"; two were given, so two are pending.
        esperar("2 resposta(s) a enviar.")
        clicar("Enviar agora")
        esperar("Tudo enviado ao Obrarel Ops.")
        // The typed 3 arrives as "3.0", stored as a decimal.
        assertEquals(mapOf("casco_integridade" to "pass", "pressao_oleo" to "3.0"), respostasNoServidor())
        // A foto sobe assim que é guardada.
        tocar("Galeria")
        devolverDaGaleria()
        esperar("Enviada")
        // Index 1 takes the second N/A button, which belongs to coletes (checked below).
        tocar("N/A", 1)
        esperar("1 resposta(s) a enviar.")
        clicar("Enviar agora")
        esperar("Tudo enviado ao Obrarel Ops.")
        assertEquals("na", respostasNoServidor()["coletes"])
        val foto = Bancada.estado.tabelas.getValue("inspection_files").single()
        assertEquals("casco_integridade", foto.getString("item_key"))
        // Respostas, foto e respostas: três mudanças, a mesma revisão no servidor e no aparelho.
        assertEquals(3L, inspecaoNoServidor.getLong("edit_revision"))
        // Id 1 is the only inspection in this test's fresh local database.
        val local = runBlocking { AppDatabase.get(contexto).inspecaoDao().obter(1) }!!
        assertEquals(3L, local.serverRevision)
        assertEquals(foto.getString("sha256"), runBlocking { AppDatabase.get(contexto).inspecaoDao().fotos(1) }.single().sha256)
    }

    // Conflito: a resposta mudada em outro aparelho depois da revisão conhecida fica pendente e a
    // inspeção pede a conferência; a outra resposta sobe.
    @Test fun respostaMudadaEmOutroAparelhoFicaPendente() {
        entrar()
        abrirApp()
        novaInspecao("CHK-EMB-01 · Inspeção geral da embarcação")
        esperar("Tudo enviado ao Obrarel Ops.")
        tocar("Conforme")
        clicar("Enviar agora")
        esperar("Tudo enviado ao Obrarel Ops.")
        // Revision 1 is the one the app holds after its first send. This write moves the server to
        // 2 and sets casco_integridade to fail.
        Bancada.rpc(Bancada.INSPETOR, "save_inspection_responses_checked", JSONObject()
            .put("p_inspection_id", inspecaoNoServidor.getString("id")).put("p_batch_id", "outro-aparelho").put("p_revision", 1)
            .put("p_responses", JSONArray().put(JSONObject().put("key", "casco_integridade").put("answer", "fail"))))
        // This changes casco_integridade again, which now conflicts; the pressure answer does not.
        tocar("N/A")
        digitarNo("Medição (bar)", "5")
        clicar("Enviar agora")
        esperar("Há respostas alteradas em outro aparelho", parcial = true)
        esperar("1 resposta(s) a enviar.")
        esperar("Confira com o servidor para continuar. As alterações pendentes permanecem guardadas neste aparelho.")
        // The server keeps the other device's "fail", while the non-conflicting pressure value
        // arrives as 5.0.
        assertEquals(mapOf("casco_integridade" to "fail", "pressao_oleo" to "5.0"), respostasNoServidor())
    }
}
