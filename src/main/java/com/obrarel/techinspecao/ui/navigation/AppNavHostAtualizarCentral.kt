package com.obrarel.techinspecao.ui.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.obrarel.techinspecao.data.atualizacao.AtualizacaoDisponivel
import com.obrarel.techinspecao.ui.screens.ResultadoAtualizacaoCentral
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

/**
 * Executa a atualização central dos módulos e devolve o resultado.
 */
private suspend fun appNavHostAtualizarCentral(
    context: Context,
    model: InspecaoViewModel,
    atualizandoCentral: MutableState<Boolean>,
    controller: NavHostController,
    avisoLogin: MutableState<String?>,
    atualizacao: MutableState<AtualizacaoDisponivel?>,
    erroAtualizacao: MutableState<String?>
): ResultadoAtualizacaoCentral = atualizarCentralModulos(
    context = context,
    model = model,
    atualizandoCentral = atualizandoCentral,
    controller = controller,
    avisoLogin = avisoLogin,
    atualizacao = atualizacao,
    erroAtualizacao = erroAtualizacao
)
