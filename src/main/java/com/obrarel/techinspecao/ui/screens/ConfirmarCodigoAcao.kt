package com.obrarel.techinspecao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obrarel.techinspecao.data.auth.Acesso
import kotlinx.coroutines.CoroutineScope

/** Confirma o código do MFA. */
internal class ConfirmarCodigoAcao(
    private val scope: CoroutineScope,
    private val carregando: MutableState<Boolean>,
    private val etapa: MutableState<Acesso>,
    private val codigo: MutableState<String>,
    private val erro: MutableState<String>,
    private val context: Context,
    private val onEntrar: () -> Unit,
) : () -> Unit {
    /**
     * Holds the states rather than their values, so each call reads the code as typed at that
     * moment.
     */
    override fun invoke() {
        confirmarCodigo(scope, carregando, etapa, codigo, erro, context, onEntrar)
    }
}
