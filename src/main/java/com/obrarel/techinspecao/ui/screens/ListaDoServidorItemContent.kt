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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obrarel.techinspecao.domain.InspecaoRemota
import com.obrarel.techinspecao.ui.Text
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.tinta
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

/** Cartão de uma inspeção que mora no servidor. */
internal class ListaDoServidorItemContent(
    private val items: List<InspecaoRemota>,
    private val onAbrir: (InspecaoRemota) -> Unit,
    private val locais: Set<String>,
    private val vm: InspecaoViewModel,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items; an out-of-range index throws here.
        val r = items[index]
        // Keyed on both the callback and the item, so the click lambda survives recomposition but
        // is rebuilt when either one changes.
        val onAbrirT = remember(onAbrir, r) { { onAbrir(r) } }
        Card(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onAbrirT),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(Modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        r.numero,
                        Modifier.weight(1.0f),
                        color = apagado,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    SeloRemoto(r)
                }
                Text(r.titulo, fontWeight = FontWeight.SemiBold)
                // A blank trip skips the line, so a bare "Viagem " label is never shown.
                if (r.viagem.isNotBlank()) {
                    Text("Viagem " + r.viagem, color = tinta, style = MaterialTheme.typography.bodySmall)
                }
                // Null parts are dropped before joining, e.g. "A", null, "B" gives "A · B" with no
                // empty gap.
                Text(
                    text = listOfNotNull(r.bemNome, r.equipamentoNome, dataCurta(r.iniciadaEm)).joinToString(" \u00b7 "),
                    color = apagado,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Order matters: a copy on this device wins over either in-progress label.
                if (r.id in locais) {
                    Text("Também neste aparelho", color = corModulo, style = MaterialTheme.typography.bodySmall)
                } else if (r.situacao == "in_progress" && vm.meuId != null && r.iniciadaPor == vm.meuId) {
                    Text("Sua, em andamento: dá para continuar neste aparelho", color = corModulo, style = MaterialTheme.typography.bodySmall)
                } else if (r.situacao == "in_progress") {
                    Text(
                        "Em andamento: com acesso dado por quem começou, dá para continuar",
                        color = apagado,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
