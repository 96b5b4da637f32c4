package com.obrarel.techinspecao

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.stubs.Bancada
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Trabalho 14: a inspeção enviada pelo app aberta do servidor, o acesso dado e a continuação em outro aparelho. */
class RemotaTest : InspecaoTeste() {
    /** Toca em "Galeria" do primeiro item e devolve uma foto JPEG, como o seletor do Android. */
    private fun fotoDaGaleria() {
        val arquivo = File(contexto.cacheDir, "galeria.jpg")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", arquivo)
        tocar("Galeria")
        cena.onActivity {
            val pedido = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(arquivo)))
        }
    }

    @Test fun abreDoServidorDaOAcessoEContinuaEmOutroAparelho() {
        var t0 = System.currentTimeMillis()
        entrar()
        println("TEMPO {System.currentTimeMillis()-t0} entrar()"); t0 = System.currentTimeMillis()
        abrirApp()
        println("TEMPO {System.currentTimeMillis()-t0} abrirApp()"); t0 = System.currentTimeMillis()
        novaInspecao("CHK-EMB-01 · Inspeção geral da embarcação")
        println("TEMPO {System.currentTimeMillis()-t0} novaInspecao('CHK-EMB-01 · Inspeção geral da embar"); t0 = System.currentTimeMillis()
        tocar("Conforme")
        println("TEMPO {System.currentTimeMillis()-t0} tocar('Conforme')"); t0 = System.currentTimeMillis()
        digitarNo("Medição (bar)", "4,5")
        println("TEMPO {System.currentTimeMillis()-t0} digitarNo('Medição (bar)', '4,5')"); t0 = System.currentTimeMillis()
        fotoDaGaleria()
        println("TEMPO {System.currentTimeMillis()-t0} fotoDaGaleria()"); t0 = System.currentTimeMillis()
        // Guardada a foto, o app envia as respostas e ela.
        esperar("Enviada")
        println("TEMPO {System.currentTimeMillis()-t0} esperar('Enviada')"); t0 = System.currentTimeMillis()
        esperarQue { Bancada.estado.tabelas.getValue("inspection_responses").size == 2 }
        println("TEMPO {System.currentTimeMillis()-t0} esperarQue { Bancada.estado.tabelas.getValue('insp"); t0 = System.currentTimeMillis()
        clicar("Salvar rascunho e sair")
        println("TEMPO {System.currentTimeMillis()-t0} clicar('Salvar rascunho e sair')"); t0 = System.currentTimeMillis()
        clicar("Ver inspeções")
        println("TEMPO {System.currentTimeMillis()-t0} clicar('Ver inspeções')"); t0 = System.currentTimeMillis()
        clicar("No Obrarel Ops")
        println("TEMPO {System.currentTimeMillis()-t0} clicar('No Obrarel Ops')"); t0 = System.currentTimeMillis()
        clicar("Inspeção geral da embarcação")
        println("TEMPO {System.currentTimeMillis()-t0} clicar('Inspeção geral da embarcação')"); t0 = System.currentTimeMillis()
        // O detalhe do servidor: as respostas e a foto.
        esperar("INS-2026-0001", parcial = true)
        println("TEMPO {System.currentTimeMillis()-t0} esperar('INS-2026-0001', parcial = true)"); t0 = System.currentTimeMillis()
        esperar("Conforme")
        println("TEMPO {System.currentTimeMillis()-t0} esperar('Conforme')"); t0 = System.currentTimeMillis()
        esperar("4,5 bar")
        println("TEMPO {System.currentTimeMillis()-t0} esperar('4,5 bar')"); t0 = System.currentTimeMillis()
        esperarQue { regra.onAllNodesWithContentDescription("Foto").fetchSemanticsNodes().isNotEmpty() }
        println("TEMPO {System.currentTimeMillis()-t0} esperarQue { regra.onAllNodesWithContentDescriptio"); t0 = System.currentTimeMillis()
        // O acesso dado à colega.
        clicar("Gerenciar acesso")
        println("TEMPO {System.currentTimeMillis()-t0} clicar('Gerenciar acesso')"); t0 = System.currentTimeMillis()
        esperar("Pessoas autorizadas")
        println("TEMPO {System.currentTimeMillis()-t0} esperar('Pessoas autorizadas')"); t0 = System.currentTimeMillis()
        esperar("Renata Alves")
        println("TEMPO {System.currentTimeMillis()-t0} esperar('Renata Alves')"); t0 = System.currentTimeMillis()
        // As pessoas em ordem de nome: Diego Prado, Paulo Ramos (sem permissão) e Renata Alves.
        regra.onAllNodes(isToggleable())[2].performClick()
        println("TEMPO {System.currentTimeMillis()-t0} regra.onAllNodes(isToggleable())[2].performClick()"); t0 = System.currentTimeMillis()
        esperarQue { runCatching { regra.onAllNodes(isToggleable())[2].assertIsOn() }.isSuccess }
        println("TEMPO {System.currentTimeMillis()-t0} esperarQue { runCatching { regra.onAllNodes(isTogg"); t0 = System.currentTimeMillis()
        val inspecao = Bancada.estado.tabelas.getValue("inspections").single().getString("id")
        println("TEMPO {System.currentTimeMillis()-t0} val inspecao = Bancada.estado.tabelas.getValue('in"); t0 = System.currentTimeMillis()
        assertEquals(setOf(Bancada.estado.usuarioPorEmail(Bancada.COLEGA)!!.getString("id")), Bancada.estado.acessos[inspecao])
        println("TEMPO {System.currentTimeMillis()-t0} assertEquals(setOf(Bancada.estado.usuarioPorEmail("); t0 = System.currentTimeMillis()
        clicar("Fechar")
        println("TEMPO {System.currentTimeMillis()-t0} clicar('Fechar')"); t0 = System.currentTimeMillis()

        // Em outro aparelho (sem os dados deste), a mesma pessoa continua a inspeção.
        cena.close()
        println("TEMPO {System.currentTimeMillis()-t0} cena.close()"); t0 = System.currentTimeMillis()
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        println("TEMPO {System.currentTimeMillis()-t0} AppDatabase::class.java.getDeclaredField('instance"); t0 = System.currentTimeMillis()
        contexto.deleteDatabase("techinspecao.db")
        println("TEMPO {System.currentTimeMillis()-t0} contexto.deleteDatabase('techinspecao.db')"); t0 = System.currentTimeMillis()
        abrirApp()
        println("TEMPO {System.currentTimeMillis()-t0} abrirApp()"); t0 = System.currentTimeMillis()
        clicar("Inspeção")
        println("TEMPO {System.currentTimeMillis()-t0} clicar('Inspeção')"); t0 = System.currentTimeMillis()
        clicar("Ver inspeções")
        println("TEMPO {System.currentTimeMillis()-t0} clicar('Ver inspeções')"); t0 = System.currentTimeMillis()
        clicar("No Obrarel Ops")
        println("TEMPO {System.currentTimeMillis()-t0} clicar('No Obrarel Ops')"); t0 = System.currentTimeMillis()
        esperar("Sua, em andamento: dá para continuar neste aparelho")
        println("TEMPO {System.currentTimeMillis()-t0} esperar('Sua, em andamento: dá para continuar nest"); t0 = System.currentTimeMillis()
        clicar("Inspeção geral da embarcação")
        println("TEMPO {System.currentTimeMillis()-t0} clicar('Inspeção geral da embarcação')"); t0 = System.currentTimeMillis()
        clicar("Continuar aqui")
        println("TEMPO {System.currentTimeMillis()-t0} clicar('Continuar aqui')"); t0 = System.currentTimeMillis()
        esperar("Continuar neste aparelho?")
        println("TEMPO {System.currentTimeMillis()-t0} esperar('Continuar neste aparelho?')"); t0 = System.currentTimeMillis()
        clicar("Continuar aqui")
        println("TEMPO {System.currentTimeMillis()-t0} clicar('Continuar aqui')"); t0 = System.currentTimeMillis()
        esperar("Inspeção INS-2026-0001 neste aparelho: continue de onde parou.", parcial = true)
        println("TEMPO {System.currentTimeMillis()-t0} esperar('Inspeção INS-2026-0001 neste aparelho: co"); t0 = System.currentTimeMillis()
        esperar("2 de 5 respondidos")
        println("TEMPO {System.currentTimeMillis()-t0} esperar('2 de 5 respondidos')"); t0 = System.currentTimeMillis()
        // A foto veio do servidor junto, já enviada.
        esperar("Enviada")
        println("TEMPO {System.currentTimeMillis()-t0} esperar('Enviada')"); t0 = System.currentTimeMillis()
    }
}
