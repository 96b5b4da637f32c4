/*
 * O início do app aqui (comando do README): o Android deste ambiente é o Robolectric. Liga a bancada
 * (servidor substituto e AndroidKeyStore substituto), abre a MainActivity, salva target/tela.png e
 * imprime os textos da tela.
 */
package com.obrarel.techinspecao.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import com.obrarel.techinspecao.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IniciarApp {
    init { Bancada.iniciar() }

    @get:Rule val regra = createAndroidComposeRule<MainActivity>()

    @Test fun iniciar() {
        regra.waitForIdle()
        Thread.sleep(1500)
        regra.waitForIdle()
        val vista = regra.activity.window.decorView
        val imagem = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagem))
        File("target/tela.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela salva em target/tela.png. Textos:")
        regra.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { textos(it) }.forEach { println("  $it") }
    }

    private fun textos(no: SemanticsNode): List<String> =
        (no.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            no.children.flatMap { textos(it) }
}
