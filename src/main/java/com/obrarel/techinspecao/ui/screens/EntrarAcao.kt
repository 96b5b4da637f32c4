package com.obrarel.techinspecao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obrarel.techinspecao.data.auth.Acesso
import kotlinx.coroutines.CoroutineScope

/** Dispara o sign-in da etapa de credenciais. */
internal class EntrarAcao(
    private val scope: CoroutineScope,
    private val carregando: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val senha: MutableState<String>,
    private val erro: MutableState<String>,
    private val context: Context,
    private val onEntrar: () -> Unit,
    private val codigo: MutableState<String>,
    private val etapa: MutableState<Acesso>,
) : () -> Unit {
    /**
     * Argument order differs from the constructor: entrar takes onEntrar before codigo and etapa,
     * and swapped String states would still compile.
     */
    override fun invoke() {
        entrar(scope, carregando, email, senha, erro, context, onEntrar, codigo, etapa)
    }
}
