package com.obrarel.techinspecao.ui.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.obrarel.techinspecao.data.atualizacao.AtualizacaoDisponivel
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

/**
 * Usada no cabeçalho: executa a atualização central e exibe a mensagem do resultado.
 */
private suspend fun appNavHostCabecalhoAtualizacao(
    context: Context,
    model: InspecaoViewModel,
    atualizandoCentral: MutableState<Boolean>,
    controller: NavHostController,
    avisoLogin: MutableState<String?>,
    atualizacao: MutableState<AtualizacaoDisponivel?>,
    erroAtualizacao: MutableState<String?>
) {
    // If the central update throws, the exception propagates from here and no toast is shown.
    val resultado = atualizarCentralModulos(
        context = context,
        model = model,
        atualizandoCentral = atualizandoCentral,
        controller = controller,
        avisoLogin = avisoLogin,
        atualizacao = atualizacao,
        erroAtualizacao = erroAtualizacao
    )
    // Otherwise a long toast is always shown with the result's message, whatever the outcome.
    Toast.makeText(context, resultado.mensagem, Toast.LENGTH_LONG).show()
}
