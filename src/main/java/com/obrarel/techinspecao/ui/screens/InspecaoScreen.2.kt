package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.ui.Text
import com.obrarel.techinspecao.ui.theme.alerta
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.conforme
import com.obrarel.techinspecao.ui.theme.naoConforme
import com.obrarel.techinspecao.ui.viewmodel.EstadoEnvio
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

// Bottom section of the inspection screen, with the send, discard, review, save and
// sign-off actions.
@Composable
private fun ColumnScope.InspecaoTela(
    model: InspecaoViewModel,
    inspecaoId: Long,
    entity: InspecaoEntity,
    pendentes: Int,
    respondidas: Int,
    fotos: Int,
    podeRevisar: Boolean,
    podeConcluir: Boolean,
    aoConcluir: () -> Unit,
    aoSair: () -> Unit,
) {
    // Mensagem de dados locais ainda não enviados.
    val existeLocal = respondidas > 0 || fotos > 0
    val partes = buildList {
        if (respondidas > 0) add("$respondidas resposta(s)")
        if (fotos > 0) add("$fotos foto(s)")
    }
    // For 3 answers and 2 photos this gives "3 resposta(s) e 2 foto(s)". With neither it is empty,
    // but it is only shown when existeLocal is true.
    val pendenteLocal = partes.joinToString(" e ")

    // A check result is only used when it belongs to this inspection; one left over from another
    // inspection counts as no check.
    val conf = model.conferencia.takeIf { it?.inspecaoId == inspecaoId }
    val semConexao = conf?.estado == EstadoEnvio.SEM_CONEXAO
    // Branch order matters. An ongoing check wins over everything. A missing server number comes
    // before local data. Local unsent data comes before CONFIRMADO, so an older confirmation never
    // hides new answers or photos. No connection comes before NAO_CONFIRMADO.
    val (statusEnvio, corEnvio) = when {
        // Conferindo: avisa que está em andamento.
        conf?.estado == EstadoEnvio.CONFERINDO -> "Enviando e conferindo com o Obrarel Ops…" to apagado
        entity.serverId == null -> {
            val texto = if (semConexao) {
                "Sem conexão: guardada no aparelho; ganha o número quando voltar."
            } else {
                "Guardada no aparelho; ganha o número ao enviar."
            }
            texto to alerta
        }
        // The server number already exists here, so only the local answers and photos are reported
        // as pending.
        existeLocal -> {
            val texto = if (semConexao) {
                "Sem conexão: $pendenteLocal a enviar quando voltar."
            } else {
                "$pendenteLocal a enviar."
            }
            texto to alerta
        }
        // Confirmado + nada local: o status verde discreto; o botão some.
        conf?.estado == EstadoEnvio.CONFIRMADO -> "Tudo enviado ao Obrarel Ops." to conforme
        semConexao -> {
            "Sem conexão: não deu para confirmar o envio. Tudo fica guardado no aparelho." to alerta
        }
        conf?.estado == EstadoEnvio.NAO_CONFIRMADO -> {
            (conf.motivo ?: "Não foi possível confirmar o envio.") to naoConforme
        }
        else -> "Ainda não conferido com o Obrarel Ops." to apagado
    }
    // Confirmado sem nada local vira só a mensagem, sem botão (não há o que enviar).
    val mostrarBotaoEnvio = !(existeLocal == false && entity.serverId != null &&
        conf?.estado == EstadoEnvio.CONFIRMADO) && conf?.estado != EstadoEnvio.CONFERINDO

    // Status do envio; o botão envia e confere com o Obrarel Ops.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(statusEnvio, color = corEnvio, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        if (mostrarBotaoEnvio) {
            TextButton(onClick = { model.conferirEnvio(inspecaoId) }, enabled = !model.ocupado) {
                Icon(iconeEnviar, null, Modifier.size(18.dp)); Spacer(modifier = Modifier.size(6.dp))
                // After a failed or unconfirmed check, the same action is offered as a retry.
                Text(
                    if (semConexao || conf?.estado == EstadoEnvio.NAO_CONFIRMADO) {
                        "Tentar de novo"
                    } else {
                        "Enviar agora"
                    },
                )
            }
        }
    }

    // Sem número do servidor, permite descartar a inspeção e sair.
    if (entity.serverId == null) {
        TextButton(
            onClick = { model.descartar(inspecaoId, aoSair) },
            contentPadding = PaddingValues(0.dp),
        ) {
            Text("Descartar e sair", color = MaterialTheme.colorScheme.error)
        }
    }

    // Prepara a revisão da inspeção.
    if (podeRevisar) {
        TextButton(
            onClick = { model.prepararRevisao(inspecaoId) },
            enabled = !model.ocupado,
        ) {
            Text("Preparar revisão", color = MaterialTheme.colorScheme.error)
        }
    }

    Spacer(Modifier.height(10.dp))

    // Salva o rascunho e sai, para continuar depois em "Minhas inspeções".
    BotaoSecundario(
        "Salvar rascunho e sair",
        iconeSalvar,
        enabled = !model.ocupado,
    ) {
        // The message is set before leaving, so it is already in place when the next screen shows.
        model.setMensagem(
            "Rascunho salvo no aparelho. Abra a inspeção em \"Minhas inspeções\" para continuar " +
                "e fazer o fecho.",
        )
        aoSair()
    }

    Spacer(Modifier.height(10.dp))
    // With pendentes = 3 the label is "Concluir e assinar os 3". With 0 or 1 the count is left
    // out.
    BotaoPrincipal(
        rotulo = if (pendentes > 1) "Concluir e assinar os $pendentes" else "Concluir e assinar",
        icone = iconeAssinar,
        enabled = podeConcluir && !model.ocupado,
        onClick = aoConcluir,
    )
}
