/*
 * Shows one inspection of a group: progress, access and revision notices, the checklist items by
 * section, and a side panel for sending, discarding, reviewing, saving and signing. InspecaoScreen
 * collects the inspection, group, answers and photos from InspecaoViewModel, derives counts and
 * the editable flag, and hands them to PainelAcoesInspecao and ConteudoInspecao inside Tela. Each
 * ItemCard keeps its own field state and calls salvar on every change, which forwards result,
 * number, text and observation to the view model's responder through callbacks built per item.
 * Camera and gallery launchers raise a preparing flag that the view model's completion callback
 * clears. A LaunchedEffect asks the server for edit access whenever the server id or a retry
 * counter changes.
 */
package com.obrarel.techinspecao.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity
import com.obrarel.techinspecao.data.repository.RevisaoInspecao
import com.obrarel.techinspecao.domain.CatalogoParser
import com.obrarel.techinspecao.domain.Definicao
import com.obrarel.techinspecao.domain.Item
import com.obrarel.techinspecao.ui.emMaiusculas
import com.obrarel.techinspecao.ui.tecladoMaiusculas
import com.obrarel.techinspecao.ui.theme.alerta
import com.obrarel.techinspecao.ui.theme.alertaFundo
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.conforme
import com.obrarel.techinspecao.ui.theme.conformeFundo
import com.obrarel.techinspecao.ui.theme.inspecao
import com.obrarel.techinspecao.ui.theme.linha
import com.obrarel.techinspecao.ui.theme.naoConforme
import com.obrarel.techinspecao.ui.theme.naoConformeFundo
import com.obrarel.techinspecao.ui.theme.tinta
import com.obrarel.techinspecao.ui.viewmodel.EstadoEnvio
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every flow is created inside remember(id), so switching tabs through onTrocarInspecao builds
 * fresh flows for the new id. The old flows are not reused. Nothing is drawn until both the
 * inspection and its answers have emitted.
 */
@Composable
fun InspecaoScreen(
    vm: InspecaoViewModel,
    id: Long,
    onVoltar: () -> Unit,
    onConcluir: () -> Unit,
    onTrocarInspecao: (Long) -> Unit = {},
) {
    // The initial null keeps the early return below in force until the inspection row arrives.
    val inspecaoAtual = remember(id) { vm.inspecao(id) }.collectAsState(initial = null).value

    // The group's ids are rebuilt on every recomposition. Because list equality is structural,
    // remember(idsGrupo) recreates the answers flow only when the ids themselves change. For
    // example, [5, 6] followed by [5, 6] reuses the same flow.
    val inspecoesGrupo = remember(id) { vm.grupo(id) }.collectAsState(initial = emptyList())
    val idsGrupo = inspecoesGrupo.value.map { it.id }
    val respostasGrupo = remember(idsGrupo) { vm.respostasDe(idsGrupo) }.collectAsState(initial = emptyList())
    // Counts the group's inspections still "aberta"; "Concluir e assinar" concludes them together.
    val abertasNoGrupo = inspecoesGrupo.value.count { it.situacao == "aberta" }

    // The initial value is null rather than an empty list, so "not loaded yet" is kept apart from
    // "loaded with no answers".
    val respostas = remember(id) { vm.respostas(id) }.collectAsState(initial = null).value
    val listaFotos = remember(id) { vm.fotos(id) }.collectAsState(initial = emptyList()).value
    // Items without photos are absent from this map, so the card lookup falls back to orEmpty.
    val fotos = listaFotos.groupBy { it.itemKey }
    // Counts photos not yet uploaded. The action panel uses this count in its pending message.
    val fotosPendentes = listaFotos.count { !it.enviada }

    // Returning from the composable emits nothing in this pass. The screen appears on the
    // recomposition after the flow delivers a row.
    val inspecao = inspecaoAtual ?: return
    // The answers too, so each card's fields start from the stored answer.
    if (respostas == null) return
    // Parsing is keyed to the stored JSON string, so it runs again only when the inspection's
    // definition text changes.
    val definicao = remember(inspecao.definicaoJson) {
        CatalogoParser.definicao(JSONObject(inspecao.definicaoJson))
    }
    // associateBy keeps the last answer when two answers share an item key.
    val porItem = respostas.associateBy { it.itemKey }
    val aberta = inspecao.situacao == "aberta"

    // acesso is null before any check, and true or false after one. It is keyed by serverId, so it
    // returns to null when the inspection first gets a server id.
    val serverId = inspecao.serverId
    val acesso = remember(serverId, id) { mutableStateOf<Boolean?>(null) }
    val erroAcesso = remember(serverId, id) { mutableStateOf<String?>(null) }
    // The access banner's retry button bumps this counter. Because the counter is a key of the
    // effect below, each bump reruns the access check.
    val recarregar = remember(id) { mutableStateOf(0) }
    // Without a server id the effect returns immediately and acesso stays null. A failed call
    // counts as denied and keeps the error text for the banner.
    LaunchedEffect(id, serverId, recarregar.value) {
        val remoto = serverId ?: return@LaunchedEffect
        vm.acesso(remoto).onSuccess {
            acesso.value = it.podeEditar
            erroAcesso.value = null
        }.onFailure {
            acesso.value = false
            erroAcesso.value = it.message
        }
    }
    // Editar: uma inspeção nova sempre; uma já enviada só com acesso confirmado
    // pelo servidor e revisão conhecida.
    // && binds tighter than ||: a new inspection is always editable, and an existing one only with
    // confirmed access and a known revision.
    val editavel = aberta && (serverId == null || acesso.value == true && inspecao.serverRevision != null)
    // Only items in the catalog count. An answer whose key is not in the definition never raises
    // the count, so the count cannot exceed the number of items.
    val respondidos = definicao.itens.count { item ->
        val resposta = porItem[item.key]
        resposta != null && respondido(resposta)
    }
    // Counts locally stored answers flagged as pending. The panel shows this number as "N
    // resposta(s)".
    val respostasPendentes = respostas.count { it.pendente }
    // Runs once per inspection id, so the send status is checked as soon as the screen opens.
    LaunchedEffect(id) { vm.conferirEnvio(id) }

    // Revisão do servidor aguardando a escolha do usuário para esta inspeção.
    vm.revisaoParaConfirmar?.takeIf { it.inspecaoId == id }?.let { revisao ->
        val local = revisao.locais.associateBy { it.itemKey }
        // Both maps are keyed by item key, so the comparison can look up each catalog item on each
        // side. Both buttons stay disabled while the model is busy, and dismissing the dialog also
        // calls cancelarRevisao.
        val servidor = revisao.servidor.associateBy { it.itemKey }
        AlertDialog(
            onDismissRequest = vm::cancelarRevisao,
            confirmButton = {
                TextButton(
                    onClick = vm::confirmarRevisao,
                    enabled = !vm.ocupado,
                ) { Text("Manter pendentes e continuar") }
            },
            dismissButton = {
                TextButton(
                    onClick = vm::cancelarRevisao,
                    enabled = !vm.ocupado,
                ) { Text("Cancelar") }
            },
            title = { Text("Conferir alterações") },
            text = { ConteudoComparacao(definicao, revisao, local, servidor) },
        )
    }

    // Nulls and a blank trip number are dropped before joining. Example: numero null, numeroViagem
    // "  ", bemNome "A", equipamentoNome "B" gives "Sem número ainda · A · B".
    val subtitulo = listOfNotNull(
        inspecao.numero ?: "Sem número ainda",
        inspecao.numeroViagem.takeIf { it.isNotBlank() }?.let { "Viagem $it" },
        inspecao.bemNome,
        inspecao.equipamentoNome,
    ).joinToString(" · ")

    // A closed inspection gets no side panel at all. Only open ones can be sent, discarded,
    // reviewed or signed from here.
    Tela(
        titulo = inspecao.titulo,
        subtitulo = subtitulo,
        onVoltar = onVoltar,
        painelLateral = if (!aberta) null else {
            {
                // podeRevisar needs a server id and confirmed access but not a known revision.
                // Review therefore stays available when a missing revision is what blocks editing.
                PainelAcoesInspecao(
                    model = vm,
                    inspecaoId = id,
                    entity = inspecao,
                    abertasNoGrupo = abertasNoGrupo,
                    respostasPendentes = respostasPendentes,
                    fotosPendentes = fotosPendentes,
                    podeRevisar = serverId != null && acesso.value == true,
                    podeConcluir = editavel,
                    aoConcluir = onConcluir,
                    aoSair = onVoltar,
                )
            }
        },
    ) {
        // The group lists and the access states are passed as State objects, so the content reads
        // them itself. The retry counter goes in as MutableState so the banner's button can change
        // it.
        ConteudoInspecao(
            model = vm,
            inspecoes = inspecoesGrupo,
            respostas = respostasGrupo,
            abaAtual = id,
            onAba = onTrocarInspecao,
            inspecao = inspecao,
            acesso = acesso,
            mensagemAcesso = erroAcesso,
            contadorAcesso = recarregar,
            aberta = aberta,
            sincronizada = serverId != null,
            respondidos = respondidos,
            definicao = definicao,
            respostasPorItem = porItem,
            fotosPorItem = fotos,
            editavel = editavel,
        )
    }
}

// Bottom section of the inspection screen, with the send, discard, review, save and
// sign-off actions.
@Composable
private fun ColumnScope.PainelAcoesInspecao(
    model: InspecaoViewModel,
    inspecaoId: Long,
    entity: InspecaoEntity,
    abertasNoGrupo: Int,
    respostasPendentes: Int,
    fotosPendentes: Int,
    podeRevisar: Boolean,
    podeConcluir: Boolean,
    aoConcluir: () -> Unit,
    aoSair: () -> Unit,
) {
    // Mensagem de dados locais ainda não enviados.
    val existeLocal = respostasPendentes > 0 || fotosPendentes > 0
    // Holds only the non-zero parts. For example, 2 answers and 1 photo pending give "2
    // resposta(s) e 1 foto(s)", and none pending gives an empty string.
    val partes = buildList {
        if (respostasPendentes > 0) add("$respostasPendentes resposta(s)")
        if (fotosPendentes > 0) add("$fotosPendentes foto(s)")
    }
    val pendenteLocal = partes.joinToString(" e ")

    // A conferencia that belongs to another inspection is ignored and treated as null, which makes
    // the status fall through to later branches.
    val conf = model.conferencia.takeIf { it?.inspecaoId == inspecaoId }
    val semConexao = conf?.estado == EstadoEnvio.SEM_CONEXAO
    // The first matching branch wins, so order decides the message. Example: serverId 4, two
    // pending answers and estado CONFIRMADO give "2 resposta(s) a enviar." in the alert colour,
    // not the green "Tudo enviado".
    val (statusEnvio, corEnvio) = when {
        // Conferindo: avisa que está em andamento.
        conf?.estado == EstadoEnvio.CONFERINDO -> "Enviando e conferindo com o Obrarel Ops…" to apagado
        // With no server id, pending counts are not mentioned. The inspection itself has not
        // reached the server yet.
        entity.serverId == null -> {
            val texto = if (semConexao) {
                "Sem conexão: guardada no aparelho; ganha o número quando voltar."
            } else {
                "Guardada no aparelho; ganha o número ao enviar."
            }
            texto to alerta
        }
        // This branch is reached only once the inspection has a server id.
        existeLocal -> {
            val texto = if (semConexao) {
                "Sem conexão: $pendenteLocal a enviar quando voltar."
            } else {
                "$pendenteLocal a enviar."
            }
            texto to alerta
        }
        // Confirmado + nada local: o status verde discreto; o botão some.
        conf?.estado == EstadoEnvio.CONFIRMADO -> "Tudo enviado ao Obrarel Ops." to conforme
        // This branch is reached only when nothing local is pending. The data stays on the device,
        // and the message says so.
        semConexao -> {
            "Sem conexão: não deu para confirmar o envio. Tudo fica guardado no aparelho." to alerta
        }
        // conf is non-null here because its estado matched. The server's motivo replaces the
        // generic text when present.
        conf?.estado == EstadoEnvio.NAO_CONFIRMADO -> {
            (conf.motivo ?: "Não foi possível confirmar o envio.") to naoConforme
        }
        else -> "Ainda não conferido com o Obrarel Ops." to apagado
    }
    // Confirmado sem nada local vira só a mensagem, sem botão (não há o que enviar).
    val mostrarBotaoEnvio = !(!existeLocal && entity.serverId != null &&
        conf?.estado == EstadoEnvio.CONFIRMADO) && conf?.estado != EstadoEnvio.CONFERINDO

    // Status do envio; o botão envia e confere com o Obrarel Ops.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(statusEnvio, color = corEnvio, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        // Besides being hidden after a confirmed send with nothing local, the button is also
        // hidden while a check is in progress.
        if (mostrarBotaoEnvio) {
            // This is the same call made when the screen opens. It is disabled while the model is
            // busy, so a second send cannot start.
            TextButton(onClick = { model.conferirEnvio(inspecaoId) }, enabled = !model.ocupado) {
                Icon(iconeEnviar, null, Modifier.size(18.dp)); Spacer(modifier = Modifier.size(6.dp))
                // The label changes to a retry wording after a lost connection or an unconfirmed
                // send.
                Text(
                    if (semConexao || conf?.estado == EstadoEnvio.NAO_CONFIRMADO) {
                        "Tentar de novo"
                    } else {
                        "Enviar agora"
                    },
                )
            }
        }
    }

    // Sem número do servidor, permite descartar a inspeção e sair.
    if (entity.serverId == null) {
        // aoSair is handed to descartar, so leaving the screen is left to the view model's
        // discard.
        TextButton(
            onClick = { model.descartar(inspecaoId, aoSair) },
            contentPadding = PaddingValues(0.dp),
        ) {
            // This button appears only while the inspection has no server number.
            Text("Descartar esta inspeção (ainda não enviada)", color = naoConforme, style = MaterialTheme.typography.bodySmall)
        }
    }

    // Prepara a revisão da inspeção.
    if (podeRevisar) {
        // The comparison dialog in InspecaoScreen is shown whenever the model's
        // revisaoParaConfirmar carries this inspection's id.
        TextButton(
            onClick = { model.prepararRevisao(inspecaoId) },
            enabled = !model.ocupado,
        ) {
            Text("Conferir com o servidor")
        }
    }

    // Spacing between the secondary links and the main buttons.
    Spacer(Modifier.height(10.dp))

    // Salva o rascunho e sai, para continuar depois em "Minhas inspeções".
    BotaoSecundario(
        "Salvar rascunho e sair",
        iconeSalvar,
        !model.ocupado,
    ) {
        // No save call is made here. Each field change has already gone to responder, so this
        // button only sets the message and leaves.
        model.mensagem =
            "Rascunho salvo no aparelho. Abra a inspeção em \"Minhas inspeções\" para continuar " +
                "e fazer o fecho."
        // Leaves through the same callback as the back action.
        aoSair()
    }

    // The sign-off button is enabled only when the inspection is editable and the model is idle.
    Spacer(Modifier.height(10.dp))
    // With abertasNoGrupo = 3 the label is "Concluir e assinar os 3". With 0 or 1 the count is
    // left out.
    BotaoPrincipal(
        if (abertasNoGrupo > 1) "Concluir e assinar os $abertasNoGrupo" else "Concluir e assinar",
        iconeAssinar,
        podeConcluir && !model.ocupado,
        aoConcluir,
    )
}

// Conteúdo principal da tela de inspeção: progresso, avisos, acesso e a lista de itens.
@Composable
private fun ColumnScope.ConteudoInspecao(
    model: InspecaoViewModel,
    inspecoes: State<List<InspecaoEntity>>,
    respostas: State<List<RespostaEntity>>,
    abaAtual: Long,
    onAba: (Long) -> Unit,
    inspecao: InspecaoEntity,
    acesso: MutableState<Boolean?>,
    mensagemAcesso: MutableState<String?>,
    contadorAcesso: MutableState<Int>,
    aberta: Boolean,
    sincronizada: Boolean,
    respondidos: Int,
    definicao: Definicao,
    respostasPorItem: Map<String, RespostaEntity>,
    fotosPorItem: Map<String, List<FotoEntity>>,
    editavel: Boolean,
) {
    // An indeterminate bar shows while the model reports busy. The same flag disables the send,
    // review and save buttons.
    if (model.ocupado) {
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = corModulo)
    }
    // Closing the notice clears the model's message, so it does not come back on recomposition.
    model.mensagem?.let { Aviso(it) { model.mensagem = null } }

    // Seletor entre as inspeções do grupo; some quando há uma inspeção só.
    val lista = inspecoes.value
    // The tab strip appears only for groups with two or more inspections.
    if (lista.size > 1) {
        // Só as respondidas contam na aba.
        val respondidas = respostas.value.filter(::respondido).groupBy { it.inspecaoId }
        // Answers are grouped by inspection, so each tab counts its own. Example: inspection 8
        // with 3 answers, 2 of them filled in, shows "2 de N".
        AbasDoGrupo(inspecoes = lista, selecionadaId = abaAtual, contarRespondidas = { respondidas[it]?.size ?: 0 }, onSelecionar = onAba)
    }

    // Faixa de acesso para editar, só nas inspeções já sincronizadas.
    if (aberta && inspecao.serverId != null) {
        // The banner shows while access is unknown or denied. It disappears once the check returns
        // true.
        val permitido = acesso.value
        if (permitido != true) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A stored error message replaces both defaults. Example: permitido false and
                // message null gives the "não tem acesso" text. permitido false with a server
                // message shows that message plus the retry button.
                val texto = mensagemAcesso.value
                    ?: if (permitido == null) "Verificando acesso…" else "Você não tem acesso para editar esta inspeção."
                Text(texto, style = MaterialTheme.typography.bodySmall, color = alerta)
                // Só oferece tentar de novo quando o acesso foi negado.
                if (permitido == false) {
                    // Bumping the counter reruns the access effect. acesso is not reset first, so
                    // the previous text stays until the new result arrives.
                    TextButton(onClick = { contadorAcesso.value++ }) {
                        Text("Verificar acesso novamente")
                    }
                }
            }
        }
    }

    // Aviso quando a inspeção ainda não tem revisão do servidor; as alterações seguem no aparelho.
    val revisao = inspecao.serverRevision
    // Shown only when the inspection is on the server and still has no server revision.
    if (sincronizada && revisao == null) {
        Text(
            "Confira com o servidor para continuar. As alterações pendentes permanecem guardadas neste aparelho.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = alerta,
        )
    }

    // Inspeção devolvida para correção.
    inspecao.correcao?.let { motivo ->
        if (aberta) {
            // Trailing dots and spaces are trimmed so the sentence does not end with a doubled
            // period. Example: "Falta foto. " becomes "Falta foto".
            Text(
                "Reaberta no Painel Central para correção: ${motivo.trimEnd('.', ' ')}. " +
                    "Corrija e faça o fecho de novo em Concluir e assinar.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                color = alerta,
            )
        }
    }

    // ── Conteúdo ──────────────────────────────────────────────────────────────
    LazyColumn(
        modifier = Modifier
            .imePadding()
            // Sem edição, respeita a barra de navegação.
            .then(if (aberta) Modifier else Modifier.navigationBarsPadding())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The first list entry holds the header: answer count, status badge, progress bar and the
        // inspection's stored error.
        item {
            Spacer(Modifier.height(6.dp))
            // Progresso das respostas.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count is the answered catalog items worked out in InspecaoScreen.
                Text(
                    "$respondidos de ${definicao.itens.size} respondidos",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                SeloSituacao(inspecao)
            }
            // The empty check avoids 0/0, which would give NaN. Example: 3 answered of 12 items
            // gives 0.25.
            LinearProgressIndicator(
                progress = {
                    if (definicao.itens.isEmpty()) 0f
                    else respondidos.toFloat() / definicao.itens.size
                },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                color = corModulo,
                trackColor = linha,
                gapSize = 0.dp,
                // Sem indicador de fim.
                drawStopIndicator = {},
            )
            // The error text stored on the inspection row is shown in red under the progress bar.
            inspecao.erro?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = naoConforme,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }

        // Each section adds a title entry and then one entry per item. Item keys must be unique
        // across all sections, because LazyColumn rejects duplicate keys.
        definicao.secoes.forEach { secao ->
            item {
                Text(
                    secao.titulo,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
            // Keying by item.key keeps each card's remembered field state tied to its item when
            // the list changes.
            items(
                items = secao.itens,
                key = { it.key },
            ) { item ->
                // Uma nova geracaoRevisao descarta o estado interno do card, quando as respostas
                // revisadas chegam do banco (o estado recomeça delas, não das de antes).
                val geracao = remember(respostasPorItem) { model.geracaoRevisao }
                key(geracao) {
                    // Callbacks are remembered per model, id and item, so recomposition reuses them;
                    // changing any of these builds new ones. resposta is null when unanswered.
                    ItemCard(
                        item = item,
                        resposta = respostasPorItem[item.key],
                        fotos = fotosPorItem[item.key].orEmpty(),
                        editavel = editavel,
                        onResponder = remember(model, inspecao.id, item) { model.acaoResponder(inspecao.id, item) },
                        onAdicionarFoto = remember(model, inspecao.id, item) { model.acaoAdicionarFoto(inspecao.id, item) },
                        onRemoverFoto = remember(model) { model::removerFoto },
                    )
                }
            }
        }

        // Respiro no fim da lista.
        item { Spacer(Modifier.height(16.dp)) }
    }
}

/**
 * Returns a lambda that captures the inspection id and item key. The card then reports only the
 * four field values.
 */
private fun InspecaoViewModel.acaoResponder(id: Long, item: Item) =
    { resposta: String?, numero: String?, texto: String, observacao: String ->
        responder(id, item.key, resposta, numero, texto, observacao)
    }

/**
 * depois is passed through unchanged. The camera and gallery handlers use it to clear the
 * preparing flag, and the camera handler also deletes its temporary file.
 */
private fun InspecaoViewModel.acaoAdicionarFoto(id: Long, item: Item) =
    { uri: Uri, depois: () -> Unit -> adicionarFoto(id, item.key, uri, depois) }

// Part of the inspection screen: the row of group tabs and the check
// that tells whether a response has been filled in.

@Composable
private fun AbasDoGrupo(
    inspecoes: List<InspecaoEntity>,
    selecionadaId: Long,
    contarRespondidas: (Long) -> Int,
    onSelecionar: (Long) -> Unit,
) {
    // The strip scrolls horizontally, so long groups stay on one line.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs are numbered from 1 in list order.
        inspecoes.forEachIndexed { index, item ->
            val atual = item.id == selecionadaId
            // A definition that fails to parse shows a total of 0 instead of throwing. The parse
            // is remembered per JSON string.
            val total = remember(item.definicaoJson) {
                runCatching {
                    CatalogoParser.definicao(JSONObject(item.definicaoJson)).itens.size
                }.getOrDefault(0)
            }
            // Closed inspections show a completion mark in place of the count.
            val aberta = item.situacao == "aberta"
            // The selected tab is filled and not clickable, so selecting it again does nothing.
            Column(
                Modifier
                    .background(
                        if (atual) inspecao else Color.White,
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
                Text(
                    "${index + 1}. ${item.titulo}",
                    color = if (atual) Color.White else tinta,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // Example: an open inspection with 4 of 10 answered shows "4 de 10".
                Text(
                    if (!aberta) "✓ Concluído" else "${contarRespondidas(item.id)} de $total",
                    color = when {
                        // On the filled selected tab, the secondary line uses translucent white to
                        // stay readable.
                        atual -> Color.White.copy(alpha = 0.85f)
                        !aberta -> conforme
                        else -> apagado
                    },
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** A response counts as filled in when it has an answer, a non-blank number or non-blank text. */
private fun respondido(r: RespostaEntity): Boolean =
    r.resposta != null || !r.numero.isNullOrBlank() || r.texto.isNotBlank()

@Composable
private fun ItemCard(
    item: Item,
    resposta: RespostaEntity?,
    fotos: List<FotoEntity>,
    editavel: Boolean,
    onResponder: (String?, String?, String, String) -> Unit,
    onAdicionarFoto: (Uri, () -> Unit) -> Unit,
    onRemoverFoto: (FotoEntity) -> Unit,
) {
    // Field state is seeded from resposta only when item.key changes, so a later resposta for the
    // same key does not replace what was typed. A missing answer starts as an empty string.
    val numero = remember(item.key) { mutableStateOf(resposta?.numero ?: "") }
    val texto = remember(item.key) { mutableStateOf(resposta?.texto ?: "") }
    val obs = remember(item.key) { mutableStateOf(resposta?.observacao ?: "") }

    // The stored answer codes are "pass", "fail" and "na". Null means the item has not been answered
    // yet.
    val status = resposta?.resposta
    // A failed answer adds a red border and marks the observation as required. It is passed on as
    // exigeObservacao.
    val isFail = status == "fail"

    // Only failed items get a border; the rest have none.
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        modifier = Modifier.fillMaxWidth(),
        border = if (isFail) BorderStroke(1.dp, naoConforme.copy(alpha = 0.5f)) else null,
    ) {
        // Observação obrigatória em itens em falha.
        ItemCardContent(item, status, numero, texto, obs, editavel, isFail, fotos, onResponder, onAdicionarFoto, onRemoverFoto)
    }
}

// Saves the answer; fields not given keep their current values, a blank number is sent as null
private fun salvar(
    resposta: String?,
    aoSalvar: (String?, String?, String, String) -> Unit,
    numero: MutableState<String>,
    texto: MutableState<String>,
    observacao: MutableState<String>,
    resultado: String? = resposta,
    novoNumero: String = numero.value,
    novoTexto: String = texto.value,
    novaObservacao: String = observacao.value,
) {
    // resultado defaults to the current result. Editing the observation on a "fail" item therefore
    // resends "fail" together with the new text. A blank number such as "  " is sent as null.
    aoSalvar(resultado, novoNumero.ifBlank { null }, novoTexto, novaObservacao)
}

// Row of photo thumbnails, the delete confirmation dialog, and the camera and gallery buttons.
@Composable
private fun Fotos(
    list: List<FotoEntity>,
    editavel: Boolean,
    onAdd: (Uri, () -> Unit) -> Unit,
    onDelete: (FotoEntity) -> Unit,
) {
    // The context is needed to create the camera file and its content Uri.
    val context = LocalContext.current
    // The camera contract returns only a success flag, so the target file's path is kept here.
    // rememberSaveable keeps it across activity recreation while the camera app is in front.
    val caminhoFoto = rememberSaveable { mutableStateOf<String?>(null) }
    // While true, both add buttons are disabled and the preparing text shows. This blocks a second
    // pick before the first one finishes.
    val preparando = remember { mutableStateOf(false) }
    // Holds the photo waiting for confirmation. The dialog shows only while it is non-null.
    val fotoParaApagar = remember { mutableStateOf<FotoEntity?>(null) }

    // TakePicture reports only success, so the photo is located through caminhoFoto.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { sucesso -> aoResultadoCamera(onAdd, caminhoFoto, preparando, sucesso) }
    // The picker returns null when the user backs out. The handler then does nothing.
    val pickMediaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> aoEscolherDaGaleria(onAdd, preparando, uri) }

    // The thumbnail row appears only when the item has photos.
    if (list.isNotEmpty()) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tapping remove on a thumbnail only selects the photo. Deletion waits for the dialog.
            list.forEach { foto -> Miniatura(foto, editavel) { selecionada -> fotoParaApagar.value = selecionada } }
        }
    }

    // The dialog text depends on whether the photo was already uploaded.
    fotoParaApagar.value?.let { fotoSelecionada ->
        AlertDialog(
            onDismissRequest = { fotoParaApagar.value = null },
            confirmButton = { TextButton(onClick = { confirmarExclusao(onDelete, fotoSelecionada, fotoParaApagar) }) { Text("Remover") } },
            dismissButton = { TextButton(onClick = { fotoParaApagar.value = null }) { Text("Cancelar") } },
            title = { Text("Remover foto?") },
            text = {
                Text(if (fotoSelecionada.enviada) "A foto será retirada desta inspeção no Obrarel Ops." else "A foto ainda não enviada será apagada deste aparelho.") }
        )
    }

    // The add buttons appear only on editable cards. Existing photos stay visible either way.
    if (editavel) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A new temporary file is made on every tap before the camera opens.
            OutlinedButton(
                onClick = { abrirCamera(context, takePictureLauncher, caminhoFoto) },
                enabled = !preparando.value,
            ) { Text("+ Foto") }
            // Only still images can be picked.
            OutlinedButton(
                onClick = { pickMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !preparando.value,
            ) { Text("Galeria") }
            // Shown until the view model runs the completion callback.
            if (preparando.value) Text("Preparando...", color = apagado, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Outlined option button; the selected state fills it with the given colors.
@Composable
private fun Opcao(
    texto: String,
    ativo: Boolean,
    corEscura: Color,
    corClara: Color,
    habilitado: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The disabled colours keep the selected fill, so a locked card still shows which option was
    // chosen.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = habilitado,
        shape = RoundedCornerShape(8.dp),
        colors =
            ButtonDefaults.outlinedButtonColors(
                containerColor = if (ativo) corClara else Color.White,
                contentColor = if (ativo) corEscura else MaterialTheme.colorScheme.onSurface,
                disabledContainerColor = if (ativo) corClara else Color.White,
                disabledContentColor = if (ativo) corEscura else apagado,
            ),
        border = BorderStroke(1.dp, if (ativo) corEscura else MaterialTheme.colorScheme.outline),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp),
    ) {
        // Single-line labels. The caller sets a wider weight for the longer "Não conforme" label.
        Text(texto, fontWeight = if (ativo) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
    }
}

// Whole numbers without decimals, otherwise with a comma as decimal separator.
private fun formatar(valor: Double): String =
    if (valor % 1.0 == 0.0) {
        // Example: 12.0 gives "12".
        valor.toLong().toString()
    } else {
        // Example: 12.5 gives "12,5".
        valor.toString().replace('.', ',')
    }

/*
 * A builder that describes a stored answer, and the content block that compares
 * the answers on this device with those on the server and lists the photos.
 */

private fun descreverResposta(entity: RespostaEntity?): String {
    // A missing answer and an answer with nothing filled in both read "Sem resposta".
    if (entity == null) return "Sem resposta"
    // An unknown result code maps to an empty string, which the filter below then drops.
    val valor =
        when (entity.resposta) {
            "pass" -> "Conforme"
            "fail" -> "Não conforme"
            "na" -> "N/A"
            else -> ""
        }
    // Blank parts are dropped before joining. Example: pass, numero null, texto "" and observacao
    // "OK" give "Conforme · OK".
    val partes = listOf(valor, entity.numero ?: "", entity.texto, entity.observacao).filter { !it.isNullOrBlank() }
    // Reached blank only when every part was blank.
    return partes.joinToString(" · ").ifBlank { "Sem resposta" }
}

@Composable
private fun ConteudoComparacao(
    definicao: Definicao,
    revisao: RevisaoInspecao,
    respostasLocais: Map<String, RespostaEntity>,
    respostasServidor: Map<String, RespostaEntity>,
) {
    // The content scrolls because a long checklist does not fit in the dialog.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Confirming keeps this device's pending answers and can overwrite the server's answers.
        Text("Compare com o servidor. Confirmar mantém as respostas pendentes deste aparelho e pode substituir as respostas do servidor.")
        // Items with no answer on either side are left out of the comparison.
        val itens = definicao.itens.filter { respostasLocais[it.key] != null || respostasServidor[it.key] != null }
        itens.forEach { item ->
            Text(item.texto, Modifier.padding(top = 10.dp), fontWeight = FontWeight.SemiBold)
            Text("Servidor: ${descreverResposta(respostasServidor[item.key])}")
            // The pending suffix marks local answers not yet sent.
            Text("Neste aparelho: ${descreverResposta(respostasLocais[item.key])}${if (respostasLocais[item.key]?.pendente == true) " (pendente)" else ""}")
        }
        // Names are joined with the default ", ". An empty list gives "nenhuma".
        Text("Fotos no servidor: ${revisao.fotosServidor.joinToString { it.nome }.ifBlank { "nenhuma" }}", Modifier.padding(top = 10.dp))
        // Local photos are split into uploaded and pending by their enviada flag.
        Text("Fotos enviadas neste aparelho: ${revisao.fotosLocais.filter { it.enviada }.joinToString { it.nome }.ifBlank { "nenhuma" }}")
        // Pending local photos are listed separately from uploaded ones.
        Text("Fotos pendentes neste aparelho: ${revisao.fotosLocais.filter { !it.enviada }.joinToString { it.nome }.ifBlank { "nenhuma" }}")
    }
}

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
    aoSalvar: (resultado: String?, numero: String?, texto: String, observacao: String) -> Unit,
    onAddFoto: (Uri, () -> Unit) -> Unit,
    onRemoveFoto: (FotoEntity) -> Unit
) {
    // One column holds the title, badges, help text, answer input, observation and photos.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Required items get a trailing asterisk.
        Text(
            text = item.texto + if (item.obrigatorio) " *" else "",
            fontWeight = FontWeight.Medium
        )
        // When both flags are set, stop-work wins over critical. Example: critico true,
        // pararTrabalho true and norma "N1" give ["Parar o trabalho", "N1"].
        val selos = listOfNotNull(
            if (item.pararTrabalho) "Parar o trabalho" else if (item.critico) "Crítico" else null,
            item.norma
        )
        if (selos.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                selos.forEachIndexed { indice, selo ->
                    // The first badge is the critical / stop-work flag when the item has one
                    if (indice == 0 && (item.critico || item.pararTrabalho)) {
                        // The critical or stop-work badge uses the non-conforming colours. Other
                        // badges use a muted grey.
                        Selo(selo, naoConforme, naoConformeFundo)
                    } else {
                        Selo(selo, apagado, Color(0xFFEEF1F6))
                    }
                }
            }
        }
        // Help text appears only when it is not blank.
        if (item.ajuda.isNotBlank()) {
            Text(item.ajuda, style = MaterialTheme.typography.bodySmall, color = apagado)
        }

        // "number" gets a measurement field plus N/A, and "text" gets a free text field that sends
        // "pass" while non-blank. Any other type gets the three options Conforme, Não conforme and
        // N/A.
        when (item.tipo) {
            "number" -> {
                // Example: minimo 0.0 and maximo 10.5 give "mín. 0 · máx. 10,5". With neither
                // bound set, no supporting text is shown.
                val faixa = listOfNotNull(
                    item.minimo?.let { "mín. ${formatar(it)}" },
                    item.maximo?.let { "máx. ${formatar(it)}" }
                ).joinToString(" · ")
                // Every keystroke is sent with result null. The field is disabled while N/A is
                // set, so typing cannot coexist with "na".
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
                    // Checking clears the number and sends "na". Unchecking sends null with the
                    // current number, which is empty after a check.
                    Checkbox(
                        checked = resposta == "na",
                        onCheckedChange = {
                            if (it) {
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
                    // Label for the N/A checkbox.
                    Text("Não se aplica", style = MaterialTheme.typography.bodyMedium)
                }
            }
            "text" -> OutlinedTextField(
                value = texto.value,
                onValueChange = {
                    val maiusculas = it.emMaiusculas()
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
                // Tapping the active option sends null, which clears the answer. Otherwise it
                // sends that option's code.
                Opcao(
                    "Conforme",
                    resposta == "pass",
                    conforme,
                    conformeFundo,
                    editavel,
                    Modifier.weight(1f),
                    {
                        salvar(
                            resposta, aoSalvar, numero, texto, observacao,
                            resultado = if (resposta == "pass") null else "pass"
                        )
                    }
                )
                // Same toggle rule, using "fail". Selecting it makes the observation required.
                Opcao(
                    "Não conforme",
                    resposta == "fail",
                    naoConforme,
                    naoConformeFundo,
                    editavel,
                    Modifier.weight(1.3f),
                    {
                        salvar(
                            resposta, aoSalvar, numero, texto, observacao,
                            resultado = if (resposta == "fail") null else "fail"
                        )
                    }
                )
                // Same toggle rule, using "na".
                Opcao(
                    "N/A",
                    resposta == "na",
                    alerta,
                    alertaFundo,
                    editavel,
                    Modifier.weight(0.7f),
                    {
                        // Selecting N/A on this type leaves number and text as they are.
                        salvar(
                            resposta, aoSalvar, numero, texto, observacao,
                            resultado = if (resposta == "na") null else "na"
                        )
                    }
                )
            }
        }

        // The text is uppercased before it is stored and sent. The current result is resent
        // unchanged.
        OutlinedTextField(
            value = observacao.value,
            onValueChange = {
                val maiusculas = it.emMaiusculas()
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

        // Photos are listed and added the same way for every item type.
        Fotos(fotos, editavel, onAddFoto, onRemoveFoto)
        // This warning only informs; nothing here blocks the answer.
        if (exigeObservacao && item.fotoSeReprovado && fotos.isEmpty()) {
            Text(
                "Este item exige foto quando não conforme.",
                color = naoConforme,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// Camera result: sends the captured file when it is not empty, otherwise discards it.
private fun aoResultadoCamera(
    enviar: (Uri, () -> Unit) -> Unit,
    caminhoFoto: MutableState<String?>,
    preparando: MutableState<Boolean>,
    sucesso: Boolean
) {
    // The path is read and then cleared at once, so a later result cannot reuse a stale file.
    val arquivo = caminhoFoto.value?.let { File(it) }
    caminhoFoto.value = null
    // An empty file counts as a failed capture even when the camera reports success.
    if (sucesso && arquivo != null && arquivo.length() > 0L) {
        preparando.value = true
        // The temporary file is deleted only after the view model's callback, once it has used the
        // Uri.
        enviar(Uri.fromFile(arquivo)) {
            arquivo.delete()
            preparando.value = false
        }
    } else {
        // Cancelled or empty captures are deleted right away. A missing path leaves nothing to
        // delete.
        arquivo?.delete()
    }
}

private fun aoEscolherDaGaleria(
    enviar: (Uri, () -> Unit) -> Unit,
    preparando: MutableState<Boolean>,
    uri: Uri?
) {
    // A null uri means nothing was picked; the preparing flag stays untouched.
    if (uri != null) {
        // The flag is cleared only by the callback, so both add buttons stay disabled until then.
        preparando.value = true
        enviar(uri) {
            preparando.value = false
        }
    }
}

private fun confirmarExclusao(
    excluir: (FotoEntity) -> Unit,
    foto: FotoEntity,
    fotoParaApagar: MutableState<FotoEntity?>
) {
    // The dialog is closed before the delete runs, so it cannot be confirmed twice.
    fotoParaApagar.value = null
    excluir(foto)
}

// Creates a temporary file in the cache and opens the camera to write into it.
private fun abrirCamera(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    caminhoFoto: MutableState<String?>
) {
    // mkdirs does nothing when the folder already exists.
    val pasta = File(context.cacheDir, "camera")
    pasta.mkdirs()
    // A random name keeps separate captures from overwriting each other.
    val arquivo = File(pasta, "${UUID.randomUUID()}.jpg")
    // The path is stored before launching because the result reports only success.
    caminhoFoto.value = arquivo.absolutePath
    // The authority must match a FileProvider declared with a path that covers cacheDir/camera.
    // Otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fotos", arquivo)
    // The camera writes the image into the Uri it is given.
    launcher.launch(uri)
}

// Thumbnail of a photo with its upload status and, optionally, a delete button.
@Composable
private fun Miniatura(foto: FotoEntity, editavel: Boolean, onExcluir: (FotoEntity) -> Unit) {
    // The bitmap is keyed by file path, so a different file resets it to null.
    val bitmap = remember(foto.arquivo) { mutableStateOf<ImageBitmap?>(null) }
    // Decoding runs on the IO dispatcher, off the main thread.
    LaunchedEffect(foto.arquivo) {
        bitmap.value = withContext(Dispatchers.IO) { carregarMiniatura(foto) }
    }
    // The thumbnail sits above its upload status and the optional remove link.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // A fixed 88 dp rounded box keeps the row even while images load.
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFEEF1F6)),
            contentAlignment = Alignment.TopStart
        ) {
            // The box stays plain grey until decoding finishes, or for good when decoding fails.
            bitmap.value?.let { img ->
                Image(
                    bitmap = img,
                    contentDescription = foto.nome,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        // Each photo is labelled uploaded or pending from its enviada flag.
        Text(
            text = if (foto.enviada) "Enviada" else "A enviar",
            color = if (foto.enviada) conforme else alerta,
            style = MaterialTheme.typography.labelSmall
        )
        // Removal is offered only on editable cards.
        if (editavel) {
            // Calls back with this photo. The caller then shows the confirmation dialog.
            TextButton(onClick = { onExcluir(foto) }, contentPadding = PaddingValues(0.dp)) {
                // Uses the same red as the discard link.
                Text("Remover", color = naoConforme, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// Decodifica a foto reduzida 8 vezes em cada dimensão; null se falhar.
private fun carregarMiniatura(foto: FotoEntity): ImageBitmap? =
    runCatching {
        // The sample size of 8 cuts each side to an eighth. Example: a 4000×3000 photo decodes at
        // 500×375.
        val opcoes =
            BitmapFactory
                .Options()
                .apply { inSampleSize = 8 }
        // decodeFile returns null for a missing or unreadable file. Any thrown error is also
        // turned into null by runCatching.
        BitmapFactory
            .decodeFile(foto.arquivo, opcoes)
            ?.asImageBitmap()
    }.getOrNull()
