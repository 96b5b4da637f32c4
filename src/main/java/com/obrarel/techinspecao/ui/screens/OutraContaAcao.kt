package com.obrarel.techinspecao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obrarel.techinspecao.data.auth.Acesso

/** Volta para acessar outra conta. */
internal class OutraContaAcao(
    private val context: Context,
    private val etapa: MutableState<Acesso>,
    private val codigo: MutableState<String>,
    private val erro: MutableState<String>,
) : () -> Unit {
    /**
     * Forwards the same state objects the screen observes, so outraConta's writes show there
     * directly.
     */
    override fun invoke() {
        outraConta(context, etapa, codigo, erro)
    }
}
