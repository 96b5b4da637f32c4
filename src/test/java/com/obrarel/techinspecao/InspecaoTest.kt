package com.obrarel.techinspecao

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.remote.Supabase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Base dos testes da tela da inspeção: a tela alta, para a lista de itens caber inteira. */
@Config(qualifiers = "h3000dp")
abstract class InspecaoTeste : AppTeste() {
    /** Cria pela tela "Nova inspeção" a inspeção do Rebocador Netuno com os checklists dados. */
    protected fun novaInspecao(vararg checklists: String, equipamento: String? = null, antes: () -> Unit = {}) {
        clicar("Inspeção")
        esperarQue { runCatching { regra.onNodeWithText("Nova inspeção").assertIsEnabled() }.isSuccess }
        clicar("Nova inspeção")
        clicar("Bem")
        clicar("Rebocador Netuno · Rebocador")
        checklists.forEach { clicar(it) }
        equipamento?.let { clicar("Equipamento"); clicar(it) }
        antes()
        clicar(if (checklists.size > 1) "Iniciar inspeção (${checklists.size} checklists)" else "Iniciar inspeção")
    }

    /** Espera o botão com o texto (o de número [indice]) ficar habilitado e o toca. */
    protected fun tocar(texto: String, indice: Int = 0) {
        esperarQue { runCatching { regra.onAllNodesWithText(texto)[indice].assertIsEnabled() }.isSuccess }
        regra.onAllNodesWithText(texto)[indice].performClick()
    }

    protected fun digitarNo(campo: String, texto: String) {
        esperarQue { runCatching { regra.onNodeWithText(campo).assertIsEnabled() }.isSuccess }
        regra.onNodeWithText(campo).performTextInput(texto)
    }

    /** Pega o pedido feito à câmera ou à galeria e devolve OK com [resultado], como o outro app faria. */
    protected fun devolverFoto(resultado: (Intent) -> Intent) = cena.onActivity { atividade ->
        val pedido = shadowOf(atividade).nextStartedActivityForResult.intent
        shadowOf(atividade).receiveResult(pedido, Activity.RESULT_OK, resultado(pedido))
    }

    /** A câmera grava o JPEG no endereço que recebeu (EXTRA_OUTPUT) e devolve OK. */
    protected fun devolverDaCamera() = devolverFoto { pedido ->
        val destino = pedido.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        contexto.contentResolver.openOutputStream(destino)!!.use {
            it.write(gravarJpeg(File(contexto.cacheDir, "camera.jpg")).readBytes())
        }
        Intent()
    }

    /** A galeria devolve esta foto JPEG. */
    protected fun devolverDaGaleria() =
        devolverFoto { Intent().setData(Uri.fromFile(gravarJpeg(File(contexto.cacheDir, "galeria.jpg")))) }

    protected fun gravarJpeg(arquivo: File, largura: Int = 800, altura: Int = 600): File = arquivo.apply {
        outputStream().use {
            Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
    }
}

class InspecaoTest : InspecaoTeste() {
    // Trabalho 7: check, medição, texto e observação; as abas do grupo; sair com o rascunho e voltar a ele.
    @Test fun responderItensDoGrupoESalvarORascunho() {
        entrar()
        abrirApp()
        novaInspecao(
            "CHK-EMB-01 · Inspeção geral da embarcação", "CHK-GUI-01 · Inspeção de guindaste",
            equipamento = "GUI-01 · Guindaste de popa",
        )
        esperar("Tudo enviado ao Obrarel Ops.")
        tocar("Conforme")
        tocar("Não conforme", 1)
        digitarNo("O que foi encontrado *", "faltam dois coletes")
        digitarNo("Medição (bar)", "4,5")
        digitarNo("Resposta", "motor revisado")
        esperar("4 de 5 respondidos")
        // Cada resposta fica pendente no aparelho até o envio.
        esperar("4 resposta(s) a enviar.")
        esperar("4 de 5")
        clicar("2. Inspeção de guindaste")
        esperar("0 de 3 respondidos")
        clicar("Salvar rascunho e sair")
        clicar("Ver inspeções")
        clicar("Inspeção geral da embarcação")
        esperar("4 de 5 respondidos")
        esperar("FALTAM DOIS COLETES")
        esperar("MOTOR REVISADO")
        esperar("4,5")
    }

    // Trabalho 11: sem conexão a inspeção fica só no aparelho; descartada, vai embora com a foto.
    @Test fun descartarInspecaoAindaNaoEnviada() {
        entrar()
        abrirApp()
        novaInspecao("CHK-EMB-01 · Inspeção geral da embarcação") { Supabase.base = "https://127.0.0.1:1" }
        esperar("Sem conexão: guardada no aparelho; ganha o número quando voltar.")
        tocar("Conforme")
        tocar("Galeria")
        devolverDaGaleria()
        esperar("A enviar")
        val fotos = File(contexto.filesDir, "fotos")
        assertEquals(1, fotos.list()!!.size)
        clicar("Descartar esta inspeção (ainda não enviada)")
        esperar("Visão geral")
        val uid = AuthApiService.usuarioId(contexto)!!
        assertEquals(0, runBlocking { AppDatabase.get(contexto).inspecaoDao().contar(uid).first() })
        assertEquals(0, fotos.list()!!.size)
    }
}
