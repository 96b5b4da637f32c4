package com.obrarel.techinspecao

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.stubs.Bancada
import org.junit.Assert.assertEquals
import org.junit.Test

/** Trabalho 14: a inspeção enviada pelo app aberta do servidor, o acesso dado e a continuação em outro aparelho. */
class RemotaTest : InspecaoTeste() {
    @Test fun abreDoServidorDaOAcessoEContinuaEmOutroAparelho() {
        entrar()
        abrirApp()
        novaInspecao("CHK-EMB-01 · Inspeção geral da embarcação")
        tocar("Conforme")
        digitarNo("Medição (bar)", "4,5")
        tocar("Galeria")
        devolverDaGaleria()
        // Guardada a foto, o app envia as respostas e ela.
        esperar("Enviada")
        esperarQue { Bancada.estado.tabelas.getValue("inspection_responses").size == 2 }
        clicar("Salvar rascunho e sair")
        clicar("Ver inspeções")
        clicar("No Obrarel Ops")
        clicar("Inspeção geral da embarcação")
        // O detalhe do servidor: as respostas e a foto.
        esperar("INS-2026-0001", parcial = true)
        esperar("Conforme")
        esperar("4,5 bar")
        esperarQue { regra.onAllNodesWithContentDescription("Foto").fetchSemanticsNodes().isNotEmpty() }
        // O acesso dado à colega.
        clicar("Gerenciar acesso")
        esperar("Pessoas autorizadas")
        esperar("Renata Alves")
        // As pessoas em ordem de nome: Diego Prado, Paulo Ramos (sem permissão) e Renata Alves.
        regra.onAllNodes(isToggleable())[2].performClick()
        esperarQue { runCatching { regra.onAllNodes(isToggleable())[2].assertIsOn() }.isSuccess }
        val inspecao = Bancada.estado.tabelas.getValue("inspections").single().getString("id")
        assertEquals(setOf(Bancada.estado.usuarioPorEmail(Bancada.COLEGA)!!.getString("id")), Bancada.estado.acessos[inspecao])
        clicar("Fechar")

        // Em outro aparelho (sem os dados deste), a mesma pessoa continua a inspeção.
        cena.close()
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        contexto.deleteDatabase("techinspecao.db")
        abrirApp()
        clicar("Inspeção")
        clicar("Ver inspeções")
        clicar("No Obrarel Ops")
        esperar("Sua, em andamento: dá para continuar neste aparelho")
        clicar("Inspeção geral da embarcação")
        clicar("Continuar aqui")
        esperar("Continuar neste aparelho?")
        clicar("Continuar aqui")
        esperar("Inspeção INS-2026-0001 neste aparelho: continue de onde parou.", parcial = true)
        esperar("2 de 5 respondidos")
        // A foto veio do servidor junto, já enviada.
        esperar("Enviada")
    }
}
