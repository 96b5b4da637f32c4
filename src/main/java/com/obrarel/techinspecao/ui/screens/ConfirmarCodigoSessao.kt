package com.obrarel.techinspecao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obrarel.techinspecao.data.auth.Acesso
import com.obrarel.techinspecao.data.auth.AuthApiService

// Confirma o código digitado para o fator informado.

internal fun confirmarCodigoSessao(
    context: Context,
    fator: String,
    codigo: MutableState<String>,
): Result<Acesso> = AuthApiService.confirmarCodigo(context, fator, codigo.value)
