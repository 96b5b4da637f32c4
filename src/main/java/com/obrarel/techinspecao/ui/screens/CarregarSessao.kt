package com.obrarel.techinspecao.ui.screens

import android.content.Context
import com.obrarel.techinspecao.data.auth.Acesso
import com.obrarel.techinspecao.data.auth.AuthApiService

// Lê a sessão atual guardada para o contexto.

internal fun carregarSessao(context: Context): Result<Acesso> = AuthApiService.currentSession(context)
