package com.obrarel.techinspecao.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.domain.Item
import com.obrarel.techinspecao.ui.Text
import com.obrarel.techinspecao.ui.emMaiusculas
import com.obrarel.techinspecao.ui.tecladoMaiusculas
import com.obrarel.techinspecao.ui.theme.alerta
import com.obrarel.techinspecao.ui.theme.alertaFundo
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.conforme
import com.obrarel.techinspecao.ui.theme.conformeFundo
import com.obrarel.techinspecao.ui.theme.naoConforme
import com.obrarel.techinspecao.ui.theme.naoConformeFundo

// Card content for one checklist item: badges, the answer input, the observation field and photos.
@Composable
private fun ItemCardContent(
    item: Item,
    resposta: String?,
    numero: MutableState<String>,
    texto: MutableState<String>,
    observacao: MutableState<String>,
    editavel: Boolean,
    exigeObservacao: Boolean,
    fotos: List<FotoEntity>,
    aoSalvar: (resultado: String?, numero: String?, texto: String?, observacao: String?) -> Unit,
    onAddFoto: (Uri, () -> Unit) -> Unit,
    onRemoveFoto: (FotoEntity) -> Unit
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The trailing asterisk marks an obligatory item.
        Text(
            text = item.texto + if (item.obrigatorio) " *" else "",
            fontWeight = FontWeight.Medium
        )
        // Only one flag badge is shown, and pararTrabalho wins over critico. norma may be null, so
        // the list holds zero to two entries.
        val selos = listOfNotNull(
            if (item.pararTrabalho) "Parar o trabalho" else if (item.critico) "Crítico" else null,
            item.norma
        )
        if (selos.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                selos.forEachIndexed { indice, selo ->
                    // The first badge is the critical / stop-work flag when the item has one
                    if (indice == 0 && (item.critico || item.pararTrabalho)) {
                        Selo(selo, naoConforme, naoConformeFundo)
                    } else {
                        Selo(selo, apagado, Color(0xFFEEF1F6))
                    }
                }
            }
        }
        if (item.ajuda.isNotBlank()) {
            Text(item.ajuda, style = MaterialTheme.typography.bodySmall, color = apagado)
        }

        // Any tipo other than "number" or "text" falls through to the three-option row.
        when (item.tipo) {
            "number" -> {
                // Either bound may be missing, so only the present ones are joined. With minimo 10
                // and maximo 20 this gives "mín. " + formatar(10) + " · máx. " + formatar(20).
                // With neither bound it is empty and no supporting text is shown.
                val faixa = listOfNotNull(
                    item.minimo?.let { "mín. ${formatar(it)}" },
                    item.maximo?.let { "máx. ${formatar(it)}" }
                ).joinToString(" · ")
                // The field is disabled while the answer is "na". Each keystroke is saved straight
                // away with resultado null, so the typed value goes out as is.
                OutlinedTextField(
                    value = numero.value,
                    onValueChange = {
                        numero.value = it
                        salvar(resposta, aoSalvar, numero, texto, observacao, resultado = null, novoNumero = it)
                    },
                    label = { Text("Medição" + if (item.unidade.isNotBlank()) " (${item.unidade})" else "") },
                    supportingText = if (faixa.isNotBlank()) ({ Text(faixa) }) else null,
                    enabled = editavel && resposta != "na",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = resposta == "na",
                        onCheckedChange = {
                            if (it) {
                                // Clearing the field when N/A is checked lets the same salvar call
                                // send an empty number with "na". Unchecking sends resultado null
                                // and keeps whatever the field currently holds.
                                numero.value = ""
                            }
                            salvar(
                                resposta, aoSalvar, numero, texto, observacao,
                                resultado = if (it) "na" else null,
                                novoNumero = if (it) "" else numero.value
                            )
                        },
                        enabled = editavel
                    )
                    Text("Não se aplica", style = MaterialTheme.typography.bodyMedium)
                }
            }
            "text" -> OutlinedTextField(
                value = texto.value,
                onValueChange = {
                    val maiusculas = emMaiusculas(it)
                    texto.value = maiusculas
                    salvar(
                        resposta, aoSalvar, numero, texto, observacao,
                        resultado = if (maiusculas.isBlank()) null else "pass",
                        novoTexto = maiusculas
                    )
                },
                label = { Text("Resposta") },
                enabled = editavel,
                keyboardOptions = tecladoMaiusculas,
                modifier = Modifier.fillMaxWidth()
            )
            else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The weights 1, 1.3 and 0.7 sum to 3, so "Não conforme" gets about 43% of the row
                // for its longer label and N/A gets about 23%.
                Opcao(
                    "Conforme",
                    resposta == "pass",
                    conforme,
                    conformeFundo,
                    editavel,
                    Modifier.weight(1f),
                    {
                        // Tapping the option that is already selected sends null, so each option
                        // toggles off instead of staying selected.
                        salvar(
                            resposta, aoSalvar, numero, texto, observacao,
                            resultado = if (resposta == "pass") null else "pass"
                        )
                    }
                )
                Opcao(
                    "Não conforme",
                    resposta == "fail",
                    naoConforme,
                    naoConformeFundo,
                    editavel,
                    Modifier.weight(1.3f),
                    {
                        // As with Conforme, a second tap on the selected option clears the answer.
                        salvar(
                            resposta, aoSalvar, numero, texto, observacao,
                            resultado = if (resposta == "fail") null else "fail"
                        )
                    }
                )
                Opcao(
                    "N/A",
                    resposta == "na",
                    alerta,
                    alertaFundo,
                    editavel,
                    Modifier.weight(0.7f),
                    {
                        // A second tap on the selected N/A clears the answer.
                        salvar(
                            resposta, aoSalvar, numero, texto, observacao,
                            resultado = if (resposta == "na") null else "na"
                        )
                    }
                )
            }
        }

        // The observation is upper-cased before it is stored and saved. It is flagged as an error
        // only when exigeObservacao is set and the text is blank.
        OutlinedTextField(
            value = observacao.value,
            onValueChange = {
                val maiusculas = emMaiusculas(it)
                observacao.value = maiusculas
                salvar(resposta, aoSalvar, numero, texto, observacao, novaObservacao = maiusculas)
            },
            label = {
                Text(if (exigeObservacao) "O que foi encontrado *" else "Observação (opcional)")
            },
            enabled = editavel,
            isError = exigeObservacao && observacao.value.isBlank(),
            keyboardOptions = tecladoMaiusculas,
            modifier = Modifier.fillMaxWidth()
        )

        Fotos(fotos, editavel, onAddFoto, onRemoveFoto)
        // This warning shows only when an observation is required, the item asks for a photo on
        // failure, and no photo has been added yet.
        if (exigeObservacao && item.fotoSeReprovado && fotos.isEmpty()) {
            Text(
                "Este item exige foto quando não conforme.",
                color = naoConforme,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
