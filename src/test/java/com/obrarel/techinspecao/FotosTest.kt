package com.obrarel.techinspecao

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.exifinterface.media.ExifInterface
import com.obrarel.techinspecao.data.local.FotoProcessor
import com.obrarel.techinspecao.stubs.Bancada
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class FotosTest : InspecaoTeste() {
    // Trabalho 8: foto pela câmera e pela galeria, as miniaturas e a remoção confirmada.
    @Test fun fotosDaCameraEDaGaleria() {
        entrar()
        abrirApp()
        novaInspecao("CHK-GUI-01 · Inspeção de guindaste", equipamento = "GUI-01 · Guindaste de popa")
        esperar("Tudo enviado ao Obrarel Ops.")
        // A câmera que devolve OK sem gravar nada não deixa foto; a que grava o JPEG no endereço
        // recebido, sim.
        tocar("+ Foto")
        devolverFoto { Intent() }
        assertEquals(0, regra.onAllNodes(hasContentDescription("foto-", substring = true)).fetchSemanticsNodes().size)
        tocar("+ Foto")
        devolverDaCamera()
        // A galeria devolve o endereço da imagem escolhida.
        tocar("Galeria", 1)
        devolverDaGaleria()
        // As duas miniaturas aparecem e as fotos sobem sozinhas.
        esperarQue { regra.onAllNodes(hasContentDescription("foto-", substring = true)).fetchSemanticsNodes().size == 2 }
        esperarQue { regra.onAllNodesWithText("Enviada").fetchSemanticsNodes().size == 2 }
        val arquivos = Bancada.estado.tabelas.getValue("inspection_files")
        assertEquals(listOf("cabo_aco", "carga_teste"), arquivos.map { it.getString("item_key") })

        tocar("Remover")
        esperar("A foto será retirada desta inspeção no Obrarel Ops.")
        clicar("Remover")
        esperar("Foto removida da inspeção.")
        esperarQue { regra.onAllNodesWithText("Enviada").fetchSemanticsNodes().size == 1 }
        assertEquals(listOf("carga_teste"), arquivos.map { it.getString("item_key") })
        assertEquals(1, Bancada.estado.objetos.size)
    }

    // Regra do FotoProcessor: lado maior até 1600 px, a rotação do EXIF aplicada, com o SHA-256 do arquivo gravado.
    @Test fun fotoPreparadaReduzidaEGirada() {
        val grande = gravarJpeg(File(contexto.cacheDir, "grande.jpg"), 4000, 3000)
        ExifInterface(grande).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        val pequena = gravarJpeg(File(contexto.cacheDir, "pequena.jpg"), 640, 480)
        for ((origem, esperado) in listOf(grande to (1200 to 1600), pequena to (640 to 480))) {
            val foto = FotoProcessor.preparar(contexto, Uri.fromFile(origem), "casco_integridade")
            val limites = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(foto.arquivo.path, limites)
            assertEquals(esperado, limites.outWidth to limites.outHeight)
            assertEquals(FotoProcessor.sha256(foto.arquivo), foto.sha256)
        }
    }
}
