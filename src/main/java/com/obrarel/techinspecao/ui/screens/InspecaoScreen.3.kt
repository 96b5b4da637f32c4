package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity
import com.obrarel.techinspecao.domain.Definicao
import com.obrarel.techinspecao.ui.Text
import com.obrarel.techinspecao.ui.theme.Alerta
import com.obrarel.techinspecao.ui.theme.Inspecao
import com.obrarel.techinspecao.ui.theme.Linha
import com.obrarel.techinspecao.ui.theme.NaoConforme
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

// Conteúdo principal da tela de inspeção: progresso, avisos, acesso e a lista de itens.
@Composable
private fun ColumnScope.Tela(
    model: InspecaoViewModel,
    inspecoes: State<List<InspecaoEntity>>,
    respostas: State<List<RespostaEntity>>,
    abaAtual: Long,
    onAba: (Long) -> Unit,
    inspecao: InspecaoEntity,
    acesso: MutableState<Boolean?>,
    mensagemAcesso: MutableState<String?>,
    contadorAcesso: MutableState<Int>,
    podeEditar: Boolean,
    semRevisao: Boolean,
    respondidos: Int,
    definicao: Definicao,
    respostasPorItem: Map<String, RespostaEntity>,
    fotosPorItem: Map<String, List<FotoEntity>>,
    editavel: Boolean,
) {
    if (model.ocupado) {
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = Inspecao)
    }
    // Dismissing the warning clears the message on the model, so it is not shown again on the next
    // recomposition.
    model.mensagem?.let { Aviso(it) { model.mensagem = null } }

    // Seletor entre as inspeções do grupo; some quando há uma inspeção só.
    val lista = inspecoes.value
    if (lista.size > 1) {
        // Só as respondidas contam na aba.
        val respondidas = respostas.value.filter(::respondido).groupBy { it.inspecaoId }
        // Inspections with no answered responses have no entry in the grouping, so their count
        // falls back to 0.
        AbasDoGrupo(lista = lista, abaAtual = abaAtual, contagem = { respondidas[it]?.size ?: 0 }, onAba = onAba)
    }

    // Faixa de acesso para editar, só nas inspeções já sincronizadas.
    if (podeEditar && inspecao.serverId != null) {
        val permitido = acesso.value
        // Access is three-state: null means still checking, false means denied, and true hides the
        // strip entirely.
        if (permitido != true) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A message set from outside takes priority over the default text for the current
                // access state.
                val texto = mensagemAcesso.value
                    ?: if (permitido == null) "Verificando acesso…" else "Você não tem acesso para editar esta inspeção."
                Text(texto, style = MaterialTheme.typography.bodySmall, color = Alerta)
                // Só oferece tentar de novo quando o acesso foi negado.
                if (permitido == false) {
                    // Incrementing instead of setting a flag gives a new value on every tap, so
                    // repeated retries are never equal to the previous state.
                    TextButton(onClick = { contadorAcesso.value++ }) {
                        Text("Tentar de novo")
                    }
                }
            }
        }
    }

    // Aviso quando a inspeção ainda não tem revisão do servidor; as alterações seguem no aparelho.
    val revisao = inspecao.serverRevision
    // Shown only when the caller asks for it and the inspection still has no server revision.
    if (semRevisao && revisao == null) {
        Text(
            "Confira com o servidor para continuar. As alterações pendentes permanecem guardadas neste aparelho.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = Alerta,
        )
    }

    // Inspeção devolvida para correção.
    inspecao.correcao?.let { motivo ->
        if (podeEditar) {
            Text(
                "Reaberta no Painel Central para correção: ${motivo.trimEnd('.', ' ')}. " +
                    "Corrija e faça o fecho de novo em Concluir e assinar.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                color = Alerta,
            )
        }
    }

    // ── Conteúdo ──────────────────────────────────────────────────────────────
    LazyColumn(
        modifier = Modifier
            .imePadding()
            // Sem edição, respeita a barra de navegação.
            .then(if (podeEditar) Modifier else Modifier.navigationBarsPadding())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Spacer(Modifier.height(6.dp))
            // Progresso das respostas.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "$respondidos de ${definicao.itens.size} respondidos",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                SeloSituacao(inspecao)
            }
            // Guards against 0/0 when the definition has no items, which would give NaN; for
            // example, 3 of 12 answered gives 0.25.
            LinearProgressIndicator(
                progress = {
                    if (definicao.itens.isEmpty()) 0f
                    else respondidos.toFloat() / definicao.itens.size
                },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                color = Inspecao,
                trackColor = Linha,
                gapSize = 0.dp,
                // Sem indicador de fim.
                drawStopIndicator = {},
            )
            // The inspection error sits in the header item, under the progress bar.
            inspecao.erro?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = NaoConforme,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }

        // Each section adds a title item followed by one card per item.
        definicao.secoes.forEach { secao ->
            item {
                Text(
                    secao.titulo,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
            // Keys come from item.key and share one LazyColumn across all sections, so they must
            // be unique across the whole definition; Compose rejects duplicate keys in the same
            // list.
            items(
                items = secao.itens,
                key = { it.key },
            ) { item ->
                ItemRespostaCard(
                    item = item,
                    indice = model.definicao.indice(item),
                    resposta = respostasPorItem[item.key],
                    fotos = fotosPorItem[item.key].orEmpty(),
                    basePhotoUrl = model.basePhotoUrl,
                    ocupado = model.ocupado,
                    editavel = editavel,
                    erroFoto = model.erroFoto,
                    onAlterar = { campo, valor -> model.atualizarCampoResposta(item, campo, valor) },
                    onToggle = { model.toggleChecklist(item, it) },
                    onTirarFoto = { model.prepararCaptura(item, aba = abaAtual, aberta = abaAtual) },
                    onAnexar = { model.anexarDaGaleria(item, it) },
                    onRemoverFoto = model::removerFoto,
                )
            }
        }

        // Respiro no fim da lista.
        item { Spacer(Modifier.height(16.dp)) }
    }
}
