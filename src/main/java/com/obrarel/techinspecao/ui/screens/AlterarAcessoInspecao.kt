package com.obrarel.techinspecao.ui.screens

import androidx.compose.runtime.MutableState
import com.obrarel.techinspecao.data.repository.AcessoInspecao
import com.obrarel.techinspecao.data.repository.PessoaAcesso
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

internal suspend fun alterarAcessoInspecao(
    model: InspecaoViewModel,
    id: String,
    pessoa: PessoaAcesso,
    alterando: MutableState<Boolean>,
    acesso: MutableState<AcessoInspecao>,
    erroAcesso: MutableState<String?>,
) {
    alterando.value = true
    // Flips the person's current authorization. The access is reloaded only after the change
    // succeeds, and the error clears only if that reload also succeeds.
    model
        .alterarAcesso(id, pessoa.id, !pessoa.autorizada)
        .onSuccess {
            model
                .acesso(id)
                .onSuccess {
                    acesso.value = it
                    erroAcesso.value = null
                }.onFailure {
                    erroAcesso.value = it.message
                }
        }.onFailure { erroAcesso.value = it.message }
    alterando.value = false
}
