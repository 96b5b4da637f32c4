package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity
import com.obrarel.techinspecao.domain.CatalogoParser
import com.obrarel.techinspecao.ui.Text
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.conforme
import com.obrarel.techinspecao.ui.theme.inspecao
import com.obrarel.techinspecao.ui.theme.linha
import com.obrarel.techinspecao.ui.theme.tinta
import org.json.JSONObject

// Part of the inspection screen: the row of group tabs and the check
// that tells whether a response has been filled in.

@Composable
private fun AbasDoGrupo(
    inspecoes: List<InspecaoEntity>,
    selecionadaId: Long,
    contarRespondidas: (Long) -> Int,
    onSelecionar: (Long) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        inspecoes.forEachIndexed { index, item ->
            val atual = item.id == selecionadaId
            // Parsed once per definition string, not on every recomposition. Malformed JSON gives
            // a total of 0, so the tab shows "n de 0" instead of crashing the screen.
            val total = remember(item.definicaoJson) {
                runCatching {
                    CatalogoParser.definicao(JSONObject(item.definicaoJson)).itens.size
                }.getOrDefault(0)
            }
            // Only the exact value "aberta" counts as open. Any other situacao, including an
            // unknown one, is shown as completed.
            val aberta = item.situacao == "aberta"
            // The selected tab is not clickable, so onSelecionar never fires for the tab already
            // shown.
            Column(
                Modifier
                    .background(
                        if (atual) inspecao else androidx.compose.ui.graphics.Color.White,
                        RoundedCornerShape(10.dp),
                    )
                    .border(
                        1.dp,
                        if (atual) inspecao else linha,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable(enabled = !atual) { onSelecionar(item.id) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Numbering is 1-based from list order, so the first tab reads "1. <titulo>".
                Text(
                    "${index + 1}. ${item.titulo}",
                    color = if (atual) androidx.compose.ui.graphics.Color.White else tinta,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    maxLines = 1,
                )
                // contarRespondidas is called only for open inspections. Completed ones show a
                // fixed label. For example, 3 answered of 12 items reads "3 de 12".
                Text(
                    if (!aberta) "✓ Concluído" else "${contarRespondidas(item.id)} de $total",
                    color = when {
                        // Selected comes first so the label stays readable on the filled
                        // background, even for a completed tab.
                        atual -> androidx.compose.ui.graphics.Color.White.copy(alpha = 0.85f)
                        !aberta -> conforme
                        else -> apagado
                    },
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** A response counts as filled in when it has an answer, a non-blank number or non-blank text. */
private fun respondido(r: RespostaEntity): Boolean =
    r.resposta != null || !r.numero.isNullOrBlank() || r.texto.isNotBlank()
