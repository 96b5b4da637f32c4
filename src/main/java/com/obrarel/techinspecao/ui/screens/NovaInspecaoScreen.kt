/*
 * Builds the screen that starts a new inspection, in three cards: trip number, then asset and
 * optional equipment, then one or more checklists. NovaInspecaoScreen keeps the user's choices in
 * local Compose state and filters the catalogue from the view model against the chosen asset. It
 * works out from that state what is still missing, and only then enables the button that hands the
 * choices to vm.criar. Etapa draws each numbered card, OpcaoChecklist draws one checklist row, and
 * Seletor is a generic read-only dropdown used for both the asset and the equipment.
 */
package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrarel.techinspecao.data.repository.MAXIMO_NUMERO_VIAGEM
import com.obrarel.techinspecao.domain.Bem
import com.obrarel.techinspecao.domain.Catalogo
import com.obrarel.techinspecao.domain.Checklist
import com.obrarel.techinspecao.domain.Equipamento
import com.obrarel.techinspecao.ui.emMaiusculas
import com.obrarel.techinspecao.ui.theme.*
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

/** Cria a inspeção escolhendo a viagem, o bem e os checklists. A escolha do equipamento
 *  só é exigida quando algum checklist marcado é por equipamento. */
@Composable
fun NovaInspecaoScreen(
    vm: InspecaoViewModel,
    onVoltar: () -> Unit,
    onCriada: (Long) -> Unit,
) {
    // The catalogue may still be null, so every list derived from it below falls back to empty and
    // the screen renders with nothing to choose.
    val catalogo by vm.catalogo.collectAsState()

    // Only the trip number uses rememberSaveable and survives activity recreation; the asset,
    // equipment, selection and busy flag below are held with plain remember.
    var identificacao by rememberSaveable { mutableStateOf("") }
    var bem by remember { mutableStateOf<Bem?>(null) }
    // A snapshot state list, so adding or removing checklists recomposes the button label, the
    // step marks and the missing-items text.
    val selecionados = remember { mutableStateListOf<Checklist>() }
    var equipamento by remember { mutableStateOf<Equipamento?>(null) }
    // True while vm.criar is running; it disables the button so a second tap cannot start a second
    // creation.
    var criando by remember { mutableStateOf(false) }

    // Restringe o catálogo ao que serve para o bem escolhido.
    val bens = catalogo?.bens.orEmpty()
    // With no asset chosen every published checklist is listed; once one is chosen, only those
    // whose serveParaBem accepts it remain.
    val checklists = catalogo?.checklists.orEmpty().filter {
        bem?.let { b -> it.serveParaBem(b) } ?: true
    }
    // Equipment is matched by bemId against the chosen asset's id; with no asset, only entries
    // whose bemId equals null would match.
    val equipamentos = catalogo?.equipamentos.orEmpty().filter { it.bemId == bem?.id }

    // Basta UM selecionado exigir equipamento para a escolha passar a ser obrigatória.
    val exigeEquipamento = selecionados.any { it.exigeEquipamento }

    // Missing equipment only counts when a marked checklist asks for it, so an unselected or
    // equipment-free selection never blocks the start.
    val faltaEquipamento = exigeEquipamento && equipamento == null
    // Same three conditions that drive the button's enabled flag; the trip number is not among
    // them, so it can be left blank.
    val podeIniciar = bem != null && selecionados.isNotEmpty() && !faltaEquipamento
    // Each missing piece contributes one phrase and the side panel joins them with " e ". For
    // example, with no asset and nothing marked, the text reads "Falta escolher o bem e o
    // checklist.".
    val faltando = listOfNotNull(
        "o bem".takeIf { bem == null },
        "o checklist".takeIf { selecionados.isEmpty() },
        "o equipamento".takeIf { selecionados.isNotEmpty() && faltaEquipamento },
    )

    // Tela receives the action panel and the scrolling form as separate slots, so the start button
    // stays outside the scrolled column.
    Tela(
        titulo = "Nova inspeção",
        subtitulo = "Viagem, bem e checklists",
        onVoltar = onVoltar,
        painelLateral = {
            // Mostra o que ainda falta escolher antes de liberar o botão.
            Text(
                text = if (faltando.isEmpty()) {
                    "Tudo pronto. As respostas ficam salvas no aparelho, mesmo sem internet."
                } else {
                    "Falta escolher ${faltando.joinToString(" e ")}."
                },
                modifier = Modifier.padding(bottom = 10.dp),
                color = if (faltando.isEmpty()) conforme else apagado,
                style = MaterialTheme.typography.bodySmall,
            )
            Button(
                onClick = {
                    if (bem != null && selecionados.isNotEmpty()) {
                        // Set before the call so the button turns into "Iniciando…" and disables
                        // itself at once.
                        criando = true
                        // bem is a delegated var and cannot be smart-cast, hence the !!. toList
                        // passes a fresh list rather than the live state list. The trailing
                        // lambda, when vm.criar calls it, sets criando back to false and
                        // re-enables the button.
                        vm.criar(selecionados.toList(), bem!!, equipamento, identificacao, onCriada) { criando = false }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = podeIniciar && !criando,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = inspecao,
                    disabledContainerColor = inspecao.copy(alpha = 0.35f),
                ),
            ) {
                // Checked in order, so the busy label wins. With three checklists marked and no
                // creation running, the label is "Iniciar inspeção (3 checklists)".
                Text(
                    when {
                        criando -> "Iniciando…"
                        selecionados.size > 1 -> "Iniciar inspeção (${selecionados.size} checklists)"
                        else -> "Iniciar inspeção"
                    },
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        },
    ) {
        // The whole form scrolls vertically, and spacedBy puts a 14 dp gap between the three step
        // cards.
        Column(
            modifier = Modifier
                .background(papel)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Step 1 counts as done as soon as the text has any non-blank character; whitespace
            // alone leaves the number showing.
            Etapa(
                numero = 1,
                icone = iconeNavio,
                titulo = "Viagem",
                descricao = "O número que identifica esta saída. Vai na inspeção e no relatório.",
                concluida = identificacao.isNotBlank(),
            ) {
                // Each edit goes through emMaiusculas and is then truncated to
                // MAXIMO_NUMERO_VIAGEM characters, so pasted text longer than the limit is cut
                // rather than rejected.
                OutlinedTextField(
                    value = identificacao,
                    onValueChange = { identificacao = it.emMaiusculas().take(MAXIMO_NUMERO_VIAGEM) },
                    modifier = Modifier.fillMaxWidth(),
                    // A identificação da viagem aparece em destaque.
                    textStyle = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.5.sp,
                    ),
                    label = { Text("Número da viagem") },
                    placeholder = { Text("Ex.: V-001") },
                    supportingText = { Text("Até 40 caracteres.") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        imeAction = ImeAction.Done,
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = coresDoCampo(),
                )
            }

            // Step 2 is done only when an asset is chosen and, if a marked checklist needs
            // equipment, that equipment is chosen too.
            Etapa(
                numero = 2,
                icone = iconeEquipamento,
                titulo = "O que será inspecionado",
                descricao = "O bem e, quando o checklist pedir, o equipamento.",
                concluida = bem != null && !faltaEquipamento,
            ) {
                // The message sits above the selector, which still renders with an empty list of
                // options.
                if (bens.isEmpty()) {
                    Text(
                        "Nenhum bem liberado para você. Peça ao administrador o acesso às embarcações.",
                        color = inspecaoTexto, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Choosing an asset always clears the equipment, even when the same asset is
                // picked again, because the equipment list depends on the asset. It also drops
                // marked checklists that do not serve it.
                Seletor(
                    rotulo = "Bem",
                    opcoes = bens,
                    selecionado = bem,
                    texto = { "${it.nome} · ${it.tipo}" },
                    onEscolher = { b ->
                        bem = b
                        equipamento = null
                        // Checklists que não servem para o novo bem saem da seleção.
                        selecionados.removeAll { !it.serveParaBem(b) }
                    },
                )
                Spacer(Modifier.height(10.dp))
                // The null entry placed first stands for the whole asset and lets the user undo an
                // equipment choice. The selector stays disabled until an asset exists.
                Seletor(
                    rotulo = if (exigeEquipamento) "Equipamento" else "Equipamento (opcional)",
                    opcoes = listOf<Equipamento?>(null) + equipamentos,
                    selecionado = equipamento,
                    texto = { it?.let { eq -> "${eq.tag} · ${eq.nome}" } ?: "Nenhum (o bem inteiro)" },
                    onEscolher = { equipamento = it },
                    habilitado = bem != null,
                )
                // Hint shown under the disabled equipment selector while no asset is chosen.
                if (bem == null) {
                    Text(
                        "Escolha o bem para ver os equipamentos.",
                        modifier = Modifier.padding(top = 6.dp),
                        color = apagado, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The description names the chosen asset when there is one, and otherwise describes
            // the whole published set.
            Etapa(
                numero = 3,
                icone = iconeChecklist,
                titulo = "Checklists",
                descricao = (if (bem == null) "Os checklists publicados para inspeção."
                else "Os checklists que servem para ${bem?.nome}.") +
                    " Marque um ou mais: abrem juntos e você assina uma vez para todos.",
                concluida = selecionados.isNotEmpty(),
            ) {
                // Empty either because the catalogue has no checklists or because none serve the
                // chosen asset.
                if (checklists.isEmpty()) {
                    Text(
                        "Nenhum checklist publicado para este bem.",
                        color = apagado, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Marking is compared by templateId, not by object equality, so a checklist
                // instance from a reloaded catalogue still shows as marked. Unmarking removes
                // every entry with that templateId.
                checklists.forEach { ch ->
                    val marcado = selecionados.any { it.templateId == ch.templateId }
                    // Este checklist pede equipamento e ainda não há um escolhido.
                    val exigeESemEquipamento = ch.exigeEquipamento && equipamento == null
                    // precisaEquipamento is computed for every row, marked or not; OpcaoChecklist
                    // only highlights it when the row is also marked.
                    OpcaoChecklist(
                        checklist = ch,
                        marcado = marcado,
                        precisaEquipamento = exigeESemEquipamento,
                        onClick = {
                            if (marcado) selecionados.removeAll { it.templateId == ch.templateId }
                            else selecionados.add(ch)
                        },
                    )
                }
                // Repeats the equipment requirement inside step 3, because the selector that
                // resolves it lives in step 2.
                if (faltaEquipamento) {
                    Text(
                        "Há checklist por equipamento marcado: escolha o equipamento na etapa 2.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = inspecaoTexto, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Um passo da criação: número-círculo, cabeçalho e o conteúdo numa folha branca. O círculo
 * fica cheio, com um ✓, quando a etapa está resolvida.
 */
@Composable
private fun Etapa(
    numero: Int,
    icone: ImageVector,
    titulo: String,
    descricao: String,
    concluida: Boolean,
    conteudo: @Composable ColumnScope.() -> Unit,
) {
    // The border turns to a faded conforme once the step is done; otherwise it uses linha. The
    // background is drawn before the padding, so the white sheet covers the inner spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp))
            .border(
                1.dp,
                if (concluida) conforme.copy(alpha = 0.35f) else linha,
                RoundedCornerShape(16.dp),
            )
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 30 dp circle: solid conforme with a white check when done, and a light inspecao
            // tint with the step number otherwise.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .background(
                        if (concluida) conforme else inspecao.copy(alpha = 0.10f),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (concluida) "✓" else numero.toString(),
                    color = if (concluida) Color.White else inspecaoTexto,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) makes the title block take the remaining width, which keeps the icon
            // pushed to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    titulo, color = tinta,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    descricao, color = apagado,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The icon has a null content description, so accessibility services skip it as
            // decoration.
            Icon(icone, null, modifier = Modifier.size(22.dp), tint = apagado.copy(alpha = 0.55f))
        }
        Spacer(Modifier.height(14.dp))
        // The caller's content runs in this Column's scope, below the header and the 14 dp spacer.
        conteudo()
    }
}

/** Um checklist do catálogo como item marcável: nome, código e as quantidades que ele tem. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OpcaoChecklist(
    checklist: Checklist,
    marcado: Boolean,
    precisaEquipamento: Boolean,
    onClick: () -> Unit,
) {
    // Only the counts of the definition's items and sections are shown, not their contents.
    val itens = checklist.definicao.itens.size
    val secoes = checklist.definicao.secoes.size
    // The vertical padding comes before the background, so the 3 dp gap between rows stays
    // unpainted. toggleable makes the whole row one checkbox for taps and accessibility. It
    // ignores the new value it receives and calls onClick, which flips the state from marcado.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .background(
                if (marcado) inspecao.copy(alpha = 0.06f) else Color.White,
                RoundedCornerShape(12.dp),
            )
            .border(
                1.dp,
                if (marcado) inspecao.copy(alpha = 0.50f) else linha,
                RoundedCornerShape(12.dp),
            )
            .toggleable(value = marcado, role = Role.Checkbox, onValueChange = { onClick() })
            .padding(top = 4.dp, end = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // O toque fica na linha inteira; o checkbox só mostra o estado.
        Checkbox(checked = marcado, onCheckedChange = null, modifier = Modifier.padding(12.dp))
        // The 10 dp top padding lines the text up with the checkbox, which has its own 12 dp
        // padding inside the top-aligned row.
        Column(modifier = Modifier
            .weight(1f)
            .padding(top = 10.dp)) {
            Text(
                "${checklist.codigo} · ${checklist.nome}",
                color = tinta, fontWeight = FontWeight.SemiBold,
            )
            // FlowRow wraps the badges onto a new line when the row is too narrow to fit them.
            FlowRow(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Singular is used only for exactly one. For example, 1 gives "1 item", while 0 or
                // 5 give "0 itens" and "5 itens".
                Selo("$itens ${if (itens == 1) "item" else "itens"}", tinta, papel)
                Selo("$secoes ${if (secoes == 1) "seção" else "seções"}", tinta, papel)
                // The badge is green while the row is unmarked or equipment is already chosen. It
                // switches to the inspection colours only when the row is marked and still lacks
                // equipment.
                if (checklist.exigeEquipamento) {
                    val destacado = marcado && precisaEquipamento
                    Selo(
                        "Por equipamento",
                        if (destacado) inspecaoTexto else conforme,
                        if (destacado) inspecao.copy(alpha = 0.10f) else conformeFundo,
                    )
                }
            }
        }
    }
}

/** Cores do campo de texto: fundo branco, borda, cursor e rótulo nas cores de inspeção. */
@Composable
fun coresDoCampo(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = Color.White,
    unfocusedContainerColor = Color.White,
    disabledContainerColor = papel,
    cursorColor = inspecao,
    focusedBorderColor = inspecao,
    unfocusedBorderColor = linha,
    focusedLabelColor = inspecaoTexto,
)

/** Dropdown simples sobre ExposedDropdownMenu para escolher um item da lista. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> Seletor(
    rotulo: String,
    opcoes: List<T>,
    selecionado: T?,
    texto: (T) -> String,
    onEscolher: (T) -> Unit,
    habilitado: Boolean = true,
) {
    // Open or closed state belongs to each Seletor instance; the chosen value itself stays with
    // the caller.
    var expandido by remember { mutableStateOf(false) }
    // While disabled, requests to open are ignored, so the menu cannot be opened.
    ExposedDropdownMenuBox(
        expanded = expandido,
        onExpandedChange = { if (habilitado) expandido = it },
    ) {
        // Sem valor escolhido, mostra o primeiro item quando ele é o "nenhum" (null).
        val textoSelecionado = when {
            // A chosen value wins, shown through the caller's texto.
            selecionado != null -> texto(selecionado)
            // With nothing chosen and a null first option, the field shows that option's text, for
            // example "Nenhum (o bem inteiro)". Otherwise it is left empty so the "Selecione"
            // placeholder appears.
            opcoes.isNotEmpty() && opcoes.first() == null -> texto(opcoes.first())
            else -> ""
        }
        // The field is read-only with a no-op onValueChange; menuAnchor with PrimaryNotEditable
        // makes tapping it open the menu only when habilitado is true.
        OutlinedTextField(
            value = textoSelecionado,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, habilitado),
            enabled = habilitado,
            readOnly = true,
            label = { Text(rotulo) },
            placeholder = { Text("Selecione") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expandido) },
            shape = RoundedCornerShape(12.dp),
            colors = coresDoCampo(),
        )
        // Tapping outside the menu closes it without calling onEscolher, so the current choice
        // stays.
        ExposedDropdownMenu(
            expanded = expandido,
            onDismissRequest = { expandido = false },
        ) {
            // Each option, including a null one, is passed to onEscolher as-is, and then the menu
            // closes.
            opcoes.forEach { opcao ->
                DropdownMenuItem(
                    text = { Text(texto(opcao)) },
                    onClick = { onEscolher(opcao); expandido = false },
                )
            }
        }
    }
}
