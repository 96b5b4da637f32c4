/*
 * Renders the home screen of the inspection app from an InspecaoViewModel: it collects the
 * catalog, the total inspection count and the pending count as Compose state and calls
 * vm.aoEntrar(uid) once on entry. The layout stacks a title, two count cards, a catalog summary
 * card with refresh and send actions, and two navigation buttons whose clicks go to the caller's
 * callbacks. The busy flag vm.ocupado drives a progress bar and disables the refresh and send
 * actions, and vm.mensagem is shown until dismissed. The private Indicador draws each count card.
 */
package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.inspecao
import com.obrarel.techinspecao.ui.theme.marca
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One top-level formatter in the Brazilian Portuguese locale, giving day/month/year, the literal
 * word "às", then 24-hour hours and minutes.
 */
private val DATA_HOME = SimpleDateFormat("dd/MM/yyyy 'às' HH:mm", Locale("pt", "BR"))

@Composable
fun HomeScreen(
    vm: InspecaoViewModel,
    uid: String?,
    onNovaInspecao: () -> Unit,
    onVerLista: () -> Unit,
) {
    val catalogo by vm.catalogo.collectAsState()
    val totalInspecoes by vm.totalInspecoes.collectAsState()
    val pendentes by vm.pendentes.collectAsState()
    // With Unit as the key this runs only when the screen enters composition, not on
    // recomposition, so a different uid passed later does not trigger it again.
    LaunchedEffect(Unit) { vm.aoEntrar(uid) }

    Tela {
        // The same flag disables both catalog buttons below, so a refresh and a send cannot be
        // started while an operation is running.
        if (vm.ocupado) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = inspecao)
        }
        // The dismiss lambda sets the message to null, so the notice is not drawn again until the
        // view model sets a new one.
        vm.mensagem?.let { Aviso(it) { vm.mensagem = null } }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    "Visão geral", style = MaterialTheme.typography.headlineSmall, color = marca,
                )
                Text(
                    "Acompanhe suas inspeções e os itens pendentes.",
                    style = MaterialTheme.typography.bodyMedium, color = apagado,
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each card takes weight 1f, so the two share the row width equally.
                Indicador(
                    label = "Inspeções no aparelho",
                    valor = totalInspecoes.toString(),
                    modifier = Modifier.weight(1f),
                    destaque = false,
                )
                // Highlighted only when something waits to be sent: 3 pending uses the inspecao
                // colour, 0 uses the normal text colour.
                Indicador(
                    label = "Aguardando envio",
                    valor = pendentes.toString(),
                    modifier = Modifier.weight(1f),
                    destaque = pendentes > 0,
                )
            }

            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
            ) {
                Column(Modifier.fillMaxWidth().padding(18.dp)) {
                    Text(
                        "Checklists e cadastros",
                        style = MaterialTheme.typography.titleMedium,
                        color = marca,
                    )
                    Spacer(Modifier.height(4.dp))
                    // A null catalog gives the prompt to connect and refresh; otherwise, for
                    // example, 4 checklists and 12 bens give "4 checklist(s) publicados, 12
                    // bem(ns). Atualizado em …", with atualizadoEm read as epoch milliseconds by
                    // Date.
                    val resumo = catalogo?.let {
                        "${it.checklists.size} checklist(s) publicados, ${it.bens.size} bem(ns). " +
                            "Atualizado em ${DATA_HOME.format(Date(it.atualizadoEm))}."
                    } ?: "Ainda não baixados. Conecte-se à internet e toque em Atualizar."
                    Text(resumo, style = MaterialTheme.typography.bodySmall, color = apagado)
                    Spacer(Modifier.height(10.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Passed as method references, so the click calls the view model directly
                        // and this screen waits on nothing.
                        OutlinedButton(
                            onClick = vm::atualizarCatalogo,
                            modifier = Modifier.weight(1f),
                            enabled = !vm.ocupado,
                            shape = RoundedCornerShape(12.dp),
                        ) { Text("Atualizar agora") }
                        OutlinedButton(
                            onClick = vm::enviarPendentes,
                            modifier = Modifier.weight(1f),
                            enabled = !vm.ocupado,
                            shape = RoundedCornerShape(12.dp),
                        ) { Text("Enviar pendentes") }
                    }
                }
            }

            // The safe-call chain yields a nullable Boolean, so comparing with true makes both a
            // missing catalog and an empty checklist list disable "Nova inspeção".
            val temChecklist = catalogo?.checklists?.isNotEmpty() == true
            Button(
                onClick = onNovaInspecao,
                enabled = temChecklist,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = inspecao),
            ) { Text("Nova inspeção") }

            // Unlike the other actions, this button has no enabled condition, so the list stays
            // reachable while busy or without a catalog.
            OutlinedButton(
                onClick = onVerLista,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Ver inspeções") }

            Text(
                "As respostas ficam guardadas no aparelho e são enviadas ao " +
                    "Plataforma Exemplo quando houver internet. Concluir e assinar exige conexão.",
                style = MaterialTheme.typography.bodySmall,
                color = apagado,
            )
        }
    }
}

/**
 * Count card: a small label on top and the value in large bold text at the bottom, coloured with
 * inspecao when destaque is true.
 */
@Composable
private fun Indicador(label: String, valor: String, modifier: Modifier, destaque: Boolean = false) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        // The fixed 108.dp height and the two-line minimum on the label keep both cards the same
        // height whatever the label length; the weighted Spacer pushes the value to the bottom.
        Column(Modifier.fillMaxWidth().height(108.dp).padding(16.dp)) {
            Text(label, style = MaterialTheme.typography.bodySmall, color = apagado,
                maxLines = 2, minLines = 2)
            Spacer(Modifier.weight(1f))
            Text(
                valor,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = if (destaque) inspecao else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
