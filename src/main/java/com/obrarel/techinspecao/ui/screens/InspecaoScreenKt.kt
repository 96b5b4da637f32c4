package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.data.local.entity.RespostaEntity
import com.obrarel.techinspecao.data.repository.RevisaoInspecao
import com.obrarel.techinspecao.domain.Definicao
import com.obrarel.techinspecao.ui.Text

/*
 * A builder that describes a stored answer, and the content block that compares
 * the answers on this device with those on the server and lists the photos.
 */

private fun descreverResposta(entity: RespostaEntity?): String {
    if (entity == null) return "Sem resposta"
    // Unknown codes become an empty string, which the filter below drops instead of printing.
    val valor =
        when (entity.resposta) {
            "pass" -> "Conforme"
            "fail" -> "Não conforme"
            "na" -> "N/A"
            else -> ""
        }
    val partes = listOf(valor, entity.numero ?: "", entity.texto, entity.observacao).filter { !it.isNullOrBlank() }
    // If every part is dropped, for example an unknown code with no number, text or observation,
    // the join is empty and the answer reads the same as a missing one.
    return partes.joinToString(" · ").ifBlank { "Sem resposta" }
}

@Composable
private fun ConteudoComparacao(
    definicao: Definicao,
    inspecao: RevisaoInspecao,
    respostasLocais: Map<String, RespostaEntity>,
    respostasServidor: Map<String, RespostaEntity>,
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("Compare com o servidor. Confirmar mantém as respostas pendentes deste aparelho e pode substituir as respostas do servidor.")
        // Items with no answer on either side are left out, so the list only shows items that have
        // something to compare.
        val itens = definicao.itens.filter { respostasLocais[it.key] != null || respostasServidor[it.key] != null }
        itens.forEach { item ->
            Text(item.texto, Modifier.padding(top = 10.dp), fontWeight = FontWeight.SemiBold)
            Text("Servidor: ${descreverResposta(respostasServidor[item.key])}")
            // The pending marker appears only when a local answer exists and is flagged pending.
            Text("Neste aparelho: ${descreverResposta(respostasLocais[item.key])}${if (respostasLocais[item.key]?.pendente == true) " (pendente)" else ""}")
        }
        // An empty photo list joins to an empty string, which is shown as "nenhuma".
        Text("Fotos no servidor: ${inspecao.fotosServidor.joinToString { it.nome }.ifBlank { "nenhuma" }}", Modifier.padding(top = 10.dp))
        Text("Fotos enviadas neste aparelho: ${inspecao.fotosLocais.filter { it.enviada }.joinToString { it.nome }.ifBlank { "nenhuma" }}")
        Text("Fotos pendentes neste aparelho: ${inspecao.fotosLocais.filter { !it.enviada }.joinToString { it.nome }.ifBlank { "nenhuma" }}")
    }
}
