package com.obrarel.techinspecao.ui.screens

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity
import com.obrarel.techinspecao.domain.Item
import com.obrarel.techinspecao.domain.TipoItem
import com.obrarel.techinspecao.ui.theme.naoAvaliado
import com.obrarel.techinspecao.ui.theme.naoConforme
import com.obrarel.techinspecao.ui.theme.navyPrimary
import com.obrarel.techinspecao.ui.theme.navySecondary
import com.obrarel.techinspecao.ui.theme.statusOk

@Composable
private fun ItemCard(
    item: Item,
    resp: RespostaEntity?,
    fotos: List<FotoEntity>,
    readOnly: Boolean,
    onSalvar: (String?, String?, String?, String?) -> Unit,
    onAddFoto: (Uri, () -> Unit) -> Unit,
    onDeleteFoto: (FotoEntity) -> Unit,
) {
    // Field state is seeded from resp only when item.key changes, so a later resp for the same key
    // does not replace what was typed. A missing answer starts as an empty string.
    var numero by remember(item.key) { mutableStateOf(resp?.numero ?: "") }
    var texto by remember(item.key) { mutableStateOf(resp?.texto ?: "") }
    var obs by remember(item.key) { mutableStateOf(resp?.observacao ?: "") }

    // The stored answer codes are "ok", "fail" and "na". Null means the item has not been answered
    // yet.
    val status = resp?.resposta
    val isFail = status == "fail"

    // Saves the answer; fields not given keep their current values, a blank number is sent as null
    fun salvar(
        resposta: String? = status,
        numeroValor: String = numero,
        textoValor: String = texto,
        obsValor: String = obs,
    ) {
        // Text and observation are passed on even when empty, so clearing either field stores an
        // empty string rather than null.
        onSalvar(resposta, numeroValor.ifBlank { null }, textoValor, obsValor)
    }

    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        modifier = Modifier.fillMaxWidth(),
        border = if (isFail) BorderStroke(1.dp, naoConforme.copy(alpha = 0.5f)) else null,
    ) {
            // Label (código + texto do item)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.codigo, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold,
                    color = navyPrimary,
                    modifier = Modifier.background(navyPrimary.copy(alpha = 0.1f),
                        RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
                Spacer(Modifier.width(8.dp))
                Text(item.texto, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            }

            Spacer(Modifier.height(8.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A tap saves the new status together with the current number, text and
                // observation. In read-only mode the tap is ignored, but the pill still shows the
                // stored status.
                StatusPill("✓", "OK", statusOk, status == "ok") {
                    if (!readOnly) salvar(resposta = "ok")
                }
                StatusPill("✗", "NÃO CONF.", naoConforme, status == "fail") {
                    if (!readOnly) salvar(resposta = "fail")
                }
                StatusPill("—", "N/A", naoAvaliado, status == "na") {
                    if (!readOnly) salvar(resposta = "na")
                }
            }

            Spacer(Modifier.height(8.dp))

            // NumberInput para itens de medição
            if (item.tipo == TipoItem.NUMBER) {
                // Every keystroke saves at once and keeps the current status, which may still be
                // null.
                OutlinedTextField(
                    value = numero,
                    onValueChange = { numero = it; salvar(numeroValor = it) },
                    label = { Text("Valor", style = MaterialTheme.typography.labelSmall) },
                    placeholder = { Text("Ex: 1,5 Ω") },
                    suffix = { item.unidade?.let { Text(it, color = navySecondary, style = MaterialTheme.typography.labelSmall) } },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !readOnly,
                )
                Spacer(Modifier.height(6.dp))
            }

            // Campo de texto livre
            if (item.tipo == TipoItem.TEXT) {
                OutlinedTextField(
                    value = texto,
                    onValueChange = { v -> texto = v; salvar(textoValor = v) },
                    label = { Text("Resposta", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 1,
                    enabled = !readOnly,
                )
                Spacer(Modifier.height(6.dp))
            }

            // Observação — sempre visível em itens em falha
            if (isFail) {
                OutlinedTextField(
                    value = obs,
                    onValueChange = { v -> obs = v; salvar(obsValor = v) },
                    label = { Text("Observação (obrigatória em não conformidade)", style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 1,
                    enabled = !readOnly,
                )
                Spacer(Modifier.height(6.dp))
            }

            // Fotos (disponível para item avaliado)
            if (status != null) {
                FotoSection(
                    fotos = fotos,
                    onAdd = onAddFoto,
                    onDelete = onDeleteFoto,
                    readOnly = readOnly,
                )
            }
    }
}
