package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.ui.Text
import com.obrarel.techinspecao.ui.theme.alerta
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.naoConforme
import com.obrarel.techinspecao.ui.theme.tinta

import java.util.Date

@Composable
fun LazyItemScope.ListaDoAparelhoItemContent(
    items: List<InspecaoEntity>,
    onAbrir: (Long) -> Unit,
    comRascunho: List<Long>,
    index: Int,
) {
    // index must be within items, or this throws.
    val i = items[index]
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onAbrir(i.id) },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the number all leftover width, pushing the status badge to the
                // row's end.
                Text(
                    i.numero ?: "Sem número ainda",
                    style = MaterialTheme.typography.labelMedium,
                    color = apagado,
                    modifier = Modifier.weight(1f),
                )
                SeloSituacao(i)
            }
            Text(i.titulo, fontWeight = FontWeight.SemiBold)
            // A numeroViagem that is empty or only whitespace is hidden.
            if (i.numeroViagem.isNotBlank()) {
                Text(
                    "Viagem ${i.numeroViagem}",
                    style = MaterialTheme.typography.bodySmall,
                    color = tinta,
                )
            }
            // listOfNotNull drops missing names, so only bemNome "A" gives "A · <date>", and with
            // both names null the line starts with " · ". criadaEm is read as epoch milliseconds.
            Text(
                "${listOfNotNull(i.bemNome, i.equipamentoNome).joinToString(" · ")} · ${DATA.format(Date(i.criadaEm))}",
                style = MaterialTheme.typography.bodySmall,
                color = apagado,
            )
            if (i.correcao != null) {
                Text(
                    "Correção pedida: ${i.correcao}",
                    style = MaterialTheme.typography.bodySmall,
                    color = alerta,
                )
            }
            // The draft warning shows only when the id is in comRascunho and situacao is not
            // exactly "concluida"; any other situacao value still shows it.
            if (i.situacao != "concluida" && i.id in comRascunho) {
                Text(
                    "Assinaturas em rascunho: falta o fecho (Assinar e concluir).",
                    style = MaterialTheme.typography.bodySmall,
                    color = alerta,
                )
            }
            i.erro?.let { erro ->
                Text(
                    erro,
                    style = MaterialTheme.typography.bodySmall,
                    color = naoConforme,
                )
            }
        }
    }
}
