package com.obrarel.techinspecao.ui.navigation

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.obrarel.techinspecao.data.atualizacao.AtualizacaoApp
import com.obrarel.techinspecao.data.atualizacao.AtualizacaoDisponivel
import java.util.concurrent.CancellationException

/**
 * Baixa o APK e abre o instalador do Android.
 */
private suspend fun appNavHostBaixarAtualizacao(
    context: Context,
    disponivel: AtualizacaoDisponivel,
    activity: Activity,
    baixandoAtualizacao: MutableState<Boolean>,
    erroAtualizacao: MutableState<String?>
) {
    // The flag is cleared in the finally block, so it resets on success, failure and cancellation.
    baixandoAtualizacao.value = true
    try {
        val apk = AtualizacaoApp.baixar(context, disponivel)
        try {
            AtualizacaoApp.abrirInstalador(activity, apk)
        } catch (e: Exception) {
            // Caught separately so that failing to open the installer is not reported as a
            // download failure.
            erroAtualizacao.value =
                "O APK foi baixado, mas não foi possível abrir o instalador do Android."
        }
    } catch (eCancelamento: CancellationException) {
        // Rethrown so coroutine cancellation propagates; the broader Exception catch below would
        // otherwise swallow it.
        throw eCancelamento
    } catch (e: Exception) {
        erroAtualizacao.value =
            e.message ?: "Não foi possível baixar a atualização. Tente novamente."
    } finally {
        baixandoAtualizacao.value = false
    }
}
