package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.domain.CatalogoParser
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun InspecaoScreen(
    vm: InspecaoViewModel,
    id: Long,
    onVoltar: () -> Unit,
    onConcluir: () -> Unit,
    onItemSelecionado: (Long) -> Unit = {},
) {
    // Collected before the early return below, so every recomposition makes the same
    // remember/collect calls in the same order. The value stays null until the first emission.
    val inspecaoAtual = remember(id) { vm.inspecao(id) }.collectAsState(initial = null).value

    val grupos = remember(id) { vm.grupo(id) }.collectAsState(initial = emptyList()).value
    val idsGrupo = grupos.map { it.id }
    // Keyed on the list of group ids, compared by equality, so a new query starts only when the
    // set or order of ids changes.
    val respostasGrupo = remember(idsGrupo) { vm.respostasDe(idsGrupo) }.collectAsState(initial = emptyList()).value
    // Counts groups still "aberta"; concluding stays disabled while this is above zero.
    val grupoPaiAberto = grupos.count { it.situacao == "aberta" }

    val respostas = remember(id) { vm.respostas(id) }.collectAsState(initial = emptyList()).value
    val listaFotos = remember(id) { vm.fotos(id) }.collectAsState(initial = emptyList()).value
    val fotos = listaFotos.groupBy { it.itemKey }
    val pendPorFoto = listaFotos.count { !it.enviada }

    // Nothing is drawn until the inspection has loaded.
    val inspecao = inspecaoAtual ?: return
    // Parsed again only when the JSON text changes; JSONObject throws on malformed text.
    val definicao = remember(inspecao.definicaoJson) {
        CatalogoParser.definicao(JSONObject(inspecao.definicaoJson))
    }
    val porItem = respostas.associateBy { it.itemKey }
    val aberta = inspecao.situacao == "aberta"

    val serverId = inspecao.serverId
    // Null means access is not yet known. It resets when serverId or id change and never counts as
    // editable.
    val acesso = remember(serverId, id) { mutableStateOf<Boolean?>(null) }
    val erroAcesso = remember(serverId, id) { mutableStateOf<String?>(null) }
    // Bumped by the retry button to restart the access check.
    val recarregar = remember(id) { mutableStateOf(0) }
    // Reruns on id, serverId or retry count. Without a serverId no check is made and access stays
    // null.
    LaunchedEffect(id, serverId, recarregar.value) {
        val remoto = serverId ?: return@LaunchedEffect
        vm.acesso(remoto).onSuccess {
            acesso.value = it.podeEditar
            erroAcesso.value = null
        }.onFailure {
            // A failed check is treated as no access, and its message is kept to show below.
            acesso.value = false
            erroAcesso.value = it.message
        }
    }
    // Editar exige uma inspeção já enviada e acesso confirmado pelo servidor;
    // uma inspeção nova pode ser enviada, uma existente só com revisão conhecida.
    val editavel = aberta && serverId != null && acesso.value == true
    // && binds tighter than ||: a new inspection is always sendable, and an existing one only with
    // confirmed access and a known revision.
    val enviavel = aberta && (serverId == null || acesso.value == true && inspecao.serverRevision != null)
    val respondidos = definicao.itens.count { item ->
        val resposta = porItem[item.key]
        // An item counts only if it has a stored response that respondido accepts.
        resposta != null && respondido(resposta)
    }
    val pendentes = respostas.count { it.pendente }
    // Runs once per inspection id, not on every recomposition.
    LaunchedEffect(id) { vm.conferirEnvio(id) }

    // Revisão do servidor aguardando a escolha do usuário para esta inspeção.
    vm.revisaoParaConfirmar?.takeIf { it.inspecaoId == id }?.let { revisao ->
        val local = revisao.locais.associateBy { it.itemKey }
        val depois = revisao.servidor.associateBy { it.itemKey }
        AlertDialog(
            onDismissRequest = vm::cancelarRevisao,
            confirmButton = {
                TextButton(
                    onClick = vm::confirmarRevisao,
                    enabled = !vm.ocupado,
                ) { Text("Manter meu preenchimento e reenviar") }
            },
            dismissButton = {
                TextButton(
                    onClick = vm::descartarRevisao,
                    enabled = !vm.ocupado,
                ) { Text("Usar a versão do servidor") }
            },
            title = { Text("Outro usuário alterou esta inspeção") },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    item {
                        Text(
                            "As respostas são independentes por usuário. O servidor já preservou a versão dele; ao confirmar, a sua passa a ser a versão atual.",
                        )
                    }
                    // Only items whose local and server answers differ get a card.
                    items(definicao.itens, key = { it.key }) { item ->
                        val meu = local[item.key]
                        val ouPerfil = depois[item.key]
                        // An answer missing on one side compares as null, so an answer present
                        // only locally or only on the server also shows as a difference.
                        if (meu?.valor != ouPerfil?.valor || meu?.texto != ouPerfil?.texto) {
                            Card {
                                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                                    Text(item.label, fontWeight = FontWeight.SemiBold)
                                    Text("Servidor: ${RespostaPayload.label(ouPerfil) ?: "sem opção"}")
                                    ouPerfil?.texto?.takeIf { it.isNotBlank() }?.let { Text("Resposta: $it") }
                                    Text("Meu preenchimento: ${RespostaPayload.label(meu) ?: "sem opção"}")
                                    meu?.texto?.takeIf { it.isNotBlank() }?.let { Text("Resposta: $it") }
                                }
                            }
                        }
                    }
                }
            },
        )
    }

    val subtitulo = listOfNotNull(
        inspecao.numero ?: "Sem número ainda",
        inspecao.numeroViagem.takeIf { it.isNotBlank() }?.let { "Viagem $it" },
        inspecao.bemNome,
        inspecao.equipamentoNome,
    ).joinToString(" · ")

    Tela(
        titulo = inspecao.titulo,
        subtitulo = subtitulo,
        onVoltar = onVoltar,
        botaoFechar = true,
        acao = if (!aberta) null else {
            {
                // This scope is cancelled when the action area leaves composition, along with any
                // concluir still running.
                val escopo = rememberCoroutineScope()
                if (inspecao.serverId == null) {
                    Text(
                        "Inspeção nova: conclua, envie e peça modificação para editá-la depois.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (!editavel && inspecao.serverId != null) {
                    Text(
                        "Esta inspeção já foi enviada e não possui uma edição vigente liberada.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (pendentes > 0) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.fillMaxWidth().padding(14.dp)) {
                            Text("$pendentes resposta(s) aguardando envio ao servidor.")
                        }
                    }
                }
                if (pendPorFoto > 0) {
                    Text("$pendPorFoto foto(s) aguardando upload para o servidor.")
                }
                if (enviavel) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                escopo.launch {
                                    // Navigation happens only when concluir reports success.
                                    if (vm.concluir(id, grupoPaiAberto)) {
                                        onConcluir()
                                    }
                                }
                            },
                            enabled = grupoPaiAberto == 0 && !vm.ocupado,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(Icons.Default.CheckCircle, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            // Both a new inspection and one without a known revision show the
                            // first-send label.
                            Text(
                                if (inspecao.serverId == null || inspecao.serverRevision == null) "Concluir e enviar"
                                else "Atualizar inspeção existente",
                            )
                        }
                        if (grupoPaiAberto > 0) {
                            Text(
                                "$grupoPaiAberto grupo(s) ainda possuem filhos abertos.",
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }
            }
        },
    ) {
        // Also shown while the check is still pending (access null), not only after a denial.
        if (aberta && inspecao.serverId != null && acesso.value != true) {
            Text(
                "Usuário inativo: não é possível editar respostas nem anexar imagens.",
                color = MaterialTheme.colorScheme.error,
            )
            erroAcesso.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Button(
                onClick = { recarregar.value++ },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Verificar acesso novamente") }
        }
        if (grupos.isNotEmpty()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    grupos.forEach { grupo ->
                        val preenchidos = respostasGrupo.count { it.inspecaoId == grupo.id && respondido(it) }
                        TextButton(onClick = { onItemSelecionado(grupo.id) }) {
                            Text("${grupo.titulo} · ${grupo.situacao} · $preenchidos resposta(s)")
                        }
                    }
                }
            }
        }
        Text("$respondidos/${definicao.itens.size} item(ns) respondido(s)")
        definicao.itens.forEach { item ->
            key(item.key) {
                ItemResposta(
                    item = item,
                    resposta = porItem[item.key],
                    fotos = fotos[item.key].orEmpty(),
                    editavel = editavel,
                    onSalvar = { valor, texto -> vm.salvarResposta(id, item.key, valor, texto) },
                    onFoto = { bytes, nome -> vm.salvarFoto(id, bytes, item.key, nome) },
                    onFotoRenomear = { foto, nome -> vm.renomearFoto(id, foto, nome) },
                    onFotoLegenda = { foto, legenda -> vm.legendarFoto(id, foto, legenda) },
                )
            }
        }
    }
}
