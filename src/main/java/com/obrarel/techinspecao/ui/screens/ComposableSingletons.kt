package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.ui.Text
import com.obrarel.techinspecao.ui.theme.apagado

/**
 * None of these lambdas capture state, so each is built once when the object initializes and the
 * same instance is passed on every recomposition.
 */
internal object ComposableSingletons {

    object InspecaoRemotaScreenKt {
        /**
         * The receiver type decides where each lambda fits: LazyItemScope ones go to lazy list
         * items, RowScope ones to row-scoped slots such as button content.
         */
        val espacador: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }
        val checklistIndisponivel: @Composable LazyItemScope.() -> Unit = { Text("O checklist desta inspeção não está disponível para você.", color = apagado) }
        val nenhumaPessoaDisponivel: @Composable LazyItemScope.() -> Unit = { Text("Nenhuma pessoa disponível.") }
        val gerenciarAcesso: @Composable RowScope.() -> Unit = { Text("Gerenciar acesso") }
        val tentarDeNovo: @Composable RowScope.() -> Unit = { Text("Tentar de novo") }
        val fechar: @Composable RowScope.() -> Unit = { Text("Fechar") }
        val cancelar: @Composable RowScope.() -> Unit = { Text("Cancelar") }
        val continuarAqui: @Composable RowScope.() -> Unit = { Text("Continuar aqui", fontWeight = FontWeight.SemiBold) }
        /**
         * These take no receiver, so they fit plain composable slots.
         */
        val continuarNesteAparelho: @Composable () -> Unit = { Text("Continuar neste aparelho?") }
        val descricaoContinuar: @Composable () -> Unit = { Text("As respostas e as fotos dos itens vêm do Painel Norte para este celular, e a inspeção passa a aparecer em \"Neste aparelho\". Se ela ainda estiver aberta em outro aparelho, termine em um só: no conflito vale a resposta mais recente, e o fecho (Assinar e concluir) só é aceito uma vez.") }
        val pessoasAutorizadas: @Composable () -> Unit = { Text("Pessoas autorizadas") }
    }

}
