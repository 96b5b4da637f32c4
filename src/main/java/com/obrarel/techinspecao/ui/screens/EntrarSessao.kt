package com.obrarel.techinspecao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obrarel.techinspecao.data.auth.Acesso
import com.obrarel.techinspecao.data.auth.AuthApiService

// Faz o sign-in com o e-mail e a senha digitados.

internal fun entrarSessao(
    context: Context,
    email: MutableState<String>,
    senha: MutableState<String>,
): Result<Acesso> = AuthApiService.signIn(context, email.value, senha.value)
