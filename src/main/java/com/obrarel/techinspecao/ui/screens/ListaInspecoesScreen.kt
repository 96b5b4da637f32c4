/*
 * Shows the user's inspections in two tabs: those in the local database, collected from the view
 * model's inspecoes flow, and a read-only server history that the view model loads on demand. The
 * top composable keeps the tab index, search text and filter key in rememberSaveable and hands
 * them down with setters, so the server list holds no state of its own. Opening tab 1 starts a
 * load only while vm.remotas is still null, and the refresh button calls the same loader. The
 * server list is filtered in memory by a status key and by accent- and case-insensitive text built
 * with normalizar. SeloRemoto and SeloSituacao turn status strings into badges.
 */
package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.repository.InspecaoRepository
import com.obrarel.techinspecao.domain.InspecaoRemota
import com.obrarel.techinspecao.ui.theme.alerta
import com.obrarel.techinspecao.ui.theme.alertaFundo
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.conforme
import com.obrarel.techinspecao.ui.theme.conformeFundo
import com.obrarel.techinspecao.ui.theme.naoConforme
import com.obrarel.techinspecao.ui.theme.naoConformeFundo
import com.obrarel.techinspecao.ui.theme.tinta
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Lista de inspeções. Duas abas:
//   · "Neste aparelho" — as do banco local, com a situação de cada uma;
//   · "No Obrarel Ops" — o histórico vindo do servidor, só para consulta, com busca e filtros.

internal val DATA = SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR"))

/**
 * Picks which list goes under the tabs and which second text is passed to Tela, both from the same
 * tab index.
 */
@Composable
fun ListaInspecoesScreen(
    vm: InspecaoViewModel,
    onVoltar: () -> Unit,
    onAbrir: (Long) -> Unit,                 // abre do nosso banco local
    onAbrirRemota: (String) -> Unit,         // abre uma inspeção pelo id do servidor
) {
    // Both flows are collected here so the local list, and the set of server ids derived from it
    // for tab 1, recompose whenever the view model emits.
    val minhas by vm.inspecoes.collectAsState()
    val comRascunho by vm.comRascunho.collectAsState()
    var aba by rememberSaveable { mutableIntStateOf(0) }   // 0 = neste aparelho · 1 = no Obrarel Ops

    // Busca e filtro da aba do servidor.
    var busca by rememberSaveable { mutableStateOf("") }
    // The key must equal one of the branches tested in ListaDoServidor; any other value falls to
    // else and keeps every item.
    var filtro by rememberSaveable { mutableStateOf("todas") }   // todas · minhas · andamento · revisao · encerradas

    // Ao cair na aba do servidor, carrega a lista se ainda não foi carregada.
    LaunchedEffect(aba) { if (aba == 1 && vm.remotas == null) vm.carregarRemotas() }

    Tela("Minhas inspeções", if (aba == 0) "Feitas neste aparelho" else "No Obrarel Ops · só consulta", onVoltar) {
        Abas(aba) { aba = it }
        if (aba == 0) {
            ListaDoAparelho(minhas, comRascunho, onAbrir)
        } else {
            // Ids no servidor das inspeções que têm cópia neste aparelho.
            val locais = minhas.mapNotNull { it.serverId }.toSet()
            // locais is rebuilt on each recomposition from the local serverId values with nulls
            // dropped, so an inspection never sent to the server is not in the set.
            ListaDoServidor(vm, locais, busca, { busca = it }, filtro, { filtro = it }, onAbrirRemota)
        }
    }
}

/**
 * Each label gets equal weight, and the index passed to onSelecionar is its position in the list,
 * so the list order is what fixes 0 and 1.
 */
@Composable
private fun Abas(aba: Int, onSelecionar: (Int) -> Unit) {
    // Below 480 dp of screen height, paddings shrink; ListaDoServidor uses the same threshold.
    val compacto = LocalConfiguration.current.screenHeightDp < 480
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = if (compacto) 4.dp else 10.dp).fillMaxWidth()
            .background(Color(0xFFE9ECF1), RoundedCornerShape(12.dp)).padding(4.dp),
    ) {
        listOf("Neste aparelho", "No Obrarel Ops").forEachIndexed { i, rotulo ->
            val ativa = aba == i
            Text(
                rotulo,
                Modifier.weight(1f)
                    .background(if (ativa) Color.White else Color.Transparent, RoundedCornerShape(9.dp))
                    .clickable { onSelecionar(i) }.padding(vertical = if (compacto) 6.dp else 10.dp),
                color = if (ativa) tinta else apagado,
                fontWeight = if (ativa) FontWeight.SemiBold else FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// ── NESTE APARELHO — as do banco local.
@Composable
private fun ListaDoAparelho(
    minhas: List<InspecaoEntity>,
    comRascunho: List<Long>,
    onAbrir: (Long) -> Unit,
) {
    // The empty message sits above the LazyColumn, which is still drawn and then holds only the
    // bottom spacer.
    if (minhas.isEmpty()) {
        Text(
            "Nenhuma inspeção neste aparelho ainda. As feitas no site ou em outro celular estão em \"No Obrarel Ops\".",
            Modifier.padding(16.dp),
            color = apagado,
        )
    }
    LazyColumn(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rows are keyed by the local id so they keep their state across reorders; LazyColumn
        // rejects duplicate keys.
        items(minhas, key = { it.id }) { insp ->
            ItemInspecaoAparelho(insp, comRascunho, onAbrir)
        }
        item { Spacer(Modifier.height(16.dp)) }
    }
}

@Composable
private fun ItemInspecaoAparelho(
    i: InspecaoEntity,
    comRascunho: List<Long>,
    onAbrir: (Long) -> Unit,
) {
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

// ── NO OBRAREL OPS — o histórico vindo do servidor.
@Composable
private fun ListaDoServidor(
    vm: InspecaoViewModel,
    locais: Set<String>,
    busca: String,
    onBusca: (String) -> Unit,
    filtro: String,
    onFiltro: (String) -> Unit,
    onAbrirRemota: (String) -> Unit,
) {
    // A null remotas means nothing has been loaded yet, and then filtradas is null too; the status
    // line below relies on that.
    val todas = vm.remotas
    // The term is normalized once per recomposition. NFD splits accented letters into base letter
    // plus marks and the \p{M} regex strips the marks, so "Válvula " becomes "valvula".
    val termo = normalizar(busca)
    val filtradas = todas?.filter { insp ->
        val casaFiltro = when (filtro) {
            "minhas" -> vm.meuId != null && insp.iniciadaPor == vm.meuId
            "encerradas" -> insp.situacao == "closed"
            "andamento" -> insp.situacao == "in_progress"
            "revisao" -> insp.situacao == "completed"
            else -> true
        }
        // Both tests must pass, and an empty term matches everything. Null fields are dropped and
        // the rest are joined with spaces, so a term can span two fields. Example: filtro
        // "andamento" and busca "Válvula" keep an item with situacao "in_progress" and titulo
        // "Troca de valvula".
        casaFiltro && (
            termo.isEmpty() || normalizar(
                listOfNotNull(insp.numero, insp.titulo, insp.viagem, insp.bemNome, insp.equipamentoNome).joinToString(" ")
            ).contains(termo)
        )
    }
    val compacto = LocalConfiguration.current.screenHeightDp < 480

    // Search field and filters are lambdas that take a Modifier, so the same content can share one
    // row with weights or be stacked; the clear button exists only while the text is not empty.
    val campoBusca: @Composable (Modifier) -> Unit = { modificador ->
        OutlinedTextField(
            busca, onBusca, modificador,
            placeholder = { Text("Buscar") },
            trailingIcon = if (busca.isEmpty()) null else {
                { TextButton({ onBusca("") }) { Text("✕") } }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
    }
    // Horizontal scroll lets the five chips run past narrow widths instead of wrapping.
    val filtros: @Composable (Modifier) -> Unit = { modificador ->
        Row(
            modificador.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the first value of each pair is compared with filtro and passed to onFiltro;
            // the second is display text.
            listOf(
                "todas" to "Todas", "minhas" to "Minhas", "andamento" to "Em andamento",
                "revisao" to "Revisão", "encerradas" to "Encerradas",
            ).forEach { (chave, rotulo) ->
                val ativo = filtro == chave
                Text(
                    rotulo,
                    Modifier.background(if (ativo) Color(0xFF233A7A) else Color.White, RoundedCornerShape(50))
                        .border(1.dp, if (ativo) Color(0xFF233A7A) else Color(0xFFD5DAE3), RoundedCornerShape(50))
                        .clickable { onFiltro(chave) }.padding(horizontal = 14.dp, vertical = 7.dp),
                    color = if (ativo) Color.White else tinta,
                    fontWeight = if (ativo) FontWeight.SemiBold else FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    // Em tela baixa, busca e filtros dividem a mesma linha.
    if (compacto) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            campoBusca(Modifier.weight(1f))
            // Weights 1 and 1.2 split the row, so the chips get about 55% of the width left after
            // the gap.
            filtros(Modifier.weight(1.2f))
        }
    } else {
        campoBusca(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        filtros(Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
    }

    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Order matters: loading wins, then not yet loaded, then an empty server result, then an
        // empty filtered result, then a partial count. Example: 200 items with 35 matching shows
        // "35 de 200"; with all 200 matching, the 200-or-more branch applies instead.
        Text(
            when {
                vm.carregandoRemotas -> "Consultando o Obrarel Ops…"
                todas == null || filtradas == null -> ""   // ainda sem chamada — o estado abaixo trata
                todas.isEmpty() -> "Nenhuma inspeção que você possa ver."
                filtradas.isEmpty() -> "Nenhuma encontrada com essa busca."
                filtradas.size < todas.size ->
                    "${filtradas.size} de ${todas.size} inspeção(ões)."
                // Reached only when nothing was filtered out.
                todas.size >= InspecaoRepository.LIMITE_CONSULTA -> "As ${todas.size} mais recentes que você pode ver."
                else -> "${todas.size} inspeção(ões) que você pode ver."
            },
            Modifier.weight(1f),
            color = apagado, style = MaterialTheme.typography.bodySmall,
        )
        // Disabled while loading, so a second tap cannot start another load on top of the first.
        TextButton(vm::carregarRemotas, enabled = !vm.carregandoRemotas) { Text("↻ Atualizar") }
    }
    if (vm.carregandoRemotas) LinearProgressIndicator(Modifier.fillMaxWidth(), color = corModulo)
    // The error is shown on its own, regardless of what the list holds.
    vm.erroRemotas?.let {
        Text(it, Modifier.padding(16.dp), color = naoConforme, style = MaterialTheme.typography.bodyMedium)
    }
    LazyColumn(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A null list is treated as empty, so before the first load only the spacer is drawn.
        val lista = filtradas ?: emptyList()
        items(lista, key = { it.id }) { insp ->
            ItemInspecaoRemota(insp, onAbrirRemota, locais, vm)
        }
        item { Spacer(Modifier.height(16.dp)) }
    }
}

/** Cartão de uma inspeção que mora no servidor. */
@Composable
private fun ItemInspecaoRemota(
    r: InspecaoRemota,
    onAbrir: (String) -> Unit,
    locais: Set<String>,
    vm: InspecaoViewModel,
) {
    // Keyed on both the callback and the item, so the click lambda survives recomposition but
    // is rebuilt when either one changes.
    val aoClicar = remember(onAbrir, r) { { onAbrir(r.id) } }
    Card(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = aoClicar),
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

// Selo com a situação de uma inspeção do servidor.
@Composable
fun SeloRemoto(inspecao: InspecaoRemota) {
    // situacao is checked first. "in_progress" splits on whether correcao is non-null. Any other
    // value, including "closed" or an unknown string, falls through to resultado, where null or
    // unknown shows "Encerrada".
    val s = inspecao.situacao
    when {
        s == "cancelled" -> Selo("Cancelada", apagado, Color(0xFFEDEFF3))
        s == "in_progress" -> if (inspecao.correcao != null) Selo("Correção", alerta, alertaFundo)
            else Selo("Em andamento", Color(0xFF233A7A), Color(0xFFEAF0FF))
        s == "completed" -> Selo("Aguardando revisão", alerta, alertaFundo)
        else -> when (inspecao.resultado) {
            "rejected" -> Selo("Reprovada", naoConforme, naoConformeFundo)
            "approved_with_nc" -> Selo("Encerrada · com NC", alerta, alertaFundo)
            else -> Selo("Encerrada", conforme, conformeFundo)
        }
    }
}

// Selo com a situação de uma inspeção deste aparelho.
@Composable
fun SeloSituacao(inspecao: InspecaoEntity) = when {
    // The order is a priority: a "concluida" inspection shows its result even if erro or correcao
    // are set. Otherwise erro beats correcao, and correcao beats a missing serverId. Only a sent
    // inspection with none of these shows "Rascunho".
    inspecao.situacao == "concluida" -> when (inspecao.resultado) {
        "rejected" -> Selo("Reprovada", naoConforme, naoConformeFundo)
        "approved_with_nc" -> Selo("Aprovada com NC", alerta, alertaFundo)
        else -> Selo("Concluída", conforme, conformeFundo)
    }
    inspecao.erro != null -> Selo("Recusada", naoConforme, naoConformeFundo)
    inspecao.correcao != null -> Selo("Correção", alerta, alertaFundo)
    inspecao.serverId == null -> Selo("Aguardando envio", alerta, alertaFundo)
    else -> Selo("Rascunho", Color(0xFF233A7A), Color(0xFFEAF0FF))
}

// Minúsculas e sem acentos, para a busca não depender de caixa nem de acentuação.
private fun normalizar(texto: String): String =
    Normalizer.normalize(texto.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
