package com.obrarel.techinspecao

import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import com.obrarel.techinspecao.data.atualizacao.AtualizacaoApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Trabalho 17: a versão nova da bancada, adiada, pedida de novo, a permissão, o download conferido e o instalador. */
class AtualizacaoTest : AppTeste() {
    private fun aberta() = shadowOf(contexto as Application).nextStartedActivity

    @Test fun adiaPermiteBaixaEAbreOInstalador() {
        // Sem o adiamento da base: o app acha a versão 8 ao abrir.
        contexto.getSharedPreferences("atualizacao_app", Context.MODE_PRIVATE).edit().clear().commit()
        entrar()
        abrirApp()
        esperar("A versão 1.2.0 da Central e dos módulos está pronta para instalar.")
        esperar("Correções no envio de fotos e na conferência de revisões.")
        clicar("Agora não")
        esperarQue { regra.onAllNodesWithText("Atualização do aplicativo").fetchSemanticsNodes().isEmpty() }
        assertEquals(8, contexto.getSharedPreferences("atualizacao_app", Context.MODE_PRIVATE).getInt("versao_adiada", 0))
        // Pedida pela pessoa, a versão adiada aparece de novo.
        clicar("Atualizar Central e módulos")
        esperar("versão 1.2.0 disponível para instalar", parcial = true)
        clicar("Permitir instalação")
        val ajustes = aberta()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        assertEquals("package:com.obrarel.techinspecao", ajustes.dataString)
        // De volta das configurações, com a instalação permitida.
        shadowOf(contexto.packageManager).setCanRequestPackageInstalls(true)
        cena.moveToState(Lifecycle.State.CREATED)
        cena.moveToState(Lifecycle.State.RESUMED)
        clicar("Atualizar agora")
        esperarQue { shadowOf(contexto as Application).peekNextStartedActivity() != null }
        val instalador = aberta()
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        assertEquals("content://com.obrarel.techinspecao.fotos/atualizacoes/inspecao-8.apk", instalador.dataString)
    }

    // Regras do manifesto (pacote, versão acima da instalada, APK no mesmo host, SHA-256, adiamento) e do APK baixado.
    @Test fun manifestoEApkConferidos() {
        val url = "https://storage.example/app-android/inspecao.update.json"
        val base = JSONObject().put("packageName", "com.obrarel.techinspecao").put("versionCode", 8).put("versionName", "1.2.0")
            .put("apkUrl", "https://storage.example/storage/v1/object/public/app-android/Obrarel-Ops-Inspecao.apk")
            .put("sha256", "AB".repeat(32))
        fun ler(pedida: Boolean = true, muda: JSONObject.() -> Unit = {}) = AtualizacaoApp.interpretarManifesto(
            contexto, JSONObject(base.toString()).apply(muda).toString(), url, "com.obrarel.techinspecao", 7, pedida)
        val versao = ler()!!
        assertEquals("ab".repeat(32), versao.sha256)
        assertNull(ler { put("packageName", "com.outro.app") })
        assertNull(ler { put("versionCode", 7) })
        assertNull(ler { put("apkUrl", "https://app-updates.example/storage/v1/object/public/app-android/Obrarel-Ops-Inspecao.apk") })
        assertNull(ler { put("sha256", "ab".repeat(31)) })
        // A versão 8 está adiada (base): só a verificação pedida ou a obrigatória a mostram.
        assertNull(ler(false))
        assertNotNull(ler(false) { put("required", true) })
        // O APK servido não tem este SHA-256: é recusado e apagado.
        val erro = runCatching { runBlocking { AtualizacaoApp.baixar(contexto, versao) } }.exceptionOrNull()
        assertEquals("A verificação de segurança do APK falhou. Tente novamente mais tarde.", erro?.message)
        assertFalse(File(contexto.cacheDir, "atualizacoes/inspecao-8.apk").exists())
    }
}
