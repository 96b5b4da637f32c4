/*
 * Collects the closing summary and the declaration for an inspection and, when it belongs to a
 * group, for every sibling still "aberta". It then passes all their ids to vm.concluir in one
 * call. The inspection, its group and the answers of every open member are observed as flows, and
 * each member's definicaoJson is parsed to count mandatory items still unanswered; that count only
 * warns and never blocks signing. Summary and checkbox are restored once from a stored draft, and
 * only after that load do the back action and the save button write the draft back.
 */
package com.obrarel.techinspecao.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obrarel.techinspecao.data.local.entity.RascunhoEntity
import com.obrarel.techinspecao.domain.CatalogoParser
import com.obrarel.techinspecao.ui.emMaiusculas
import com.obrarel.techinspecao.ui.tecladoMaiusculas
import com.obrarel.techinspecao.ui.theme.alerta
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

import org.json.JSONObject

/** Assinar e concluir.
 *
 *  Quando há um grupo aberto, o "Assinar e concluir" passa por todas as abertas:
 *  a mesma assinatura do técnico entra em cada checklist, e cada uma sai num
 *  relatório com o seu próprio número. */
@Composable
fun ConcluirScreen(vm: InspecaoViewModel, id: Long, onVoltar: () -> Unit, onConcluida: () -> Unit) {
    val inspecao by remember(id) { vm.inspecao(id) }.collectAsState(initial = null)
    val irmas by remember(id) { vm.grupo(id) }.collectAsState(initial = emptyList())
    // If no sibling is open, or the group has not loaded yet, the list falls back to the
    // inspection itself. While inspecao is still null the list is empty, which is why the sign
    // action later falls back to listOf(id).
    val grupo = irmas.filter { it.situacao == "aberta" }.ifEmpty { listOfNotNull(inspecao) }
    // These ids key the answers flow, so it is re-created whenever the set of open checklists
    // changes.
    val ids = grupo.map { it.id }

    // Respostas encostadas em TODAS as abertas: a conclusão as sela juntas.
    val respostasTodas by remember(ids) { vm.respostasDe(ids) }.collectAsState(initial = emptyList())
    // Os itens obrigatórios vêm do formulário de cada checklist e são conferidos
    // aqui contra as respostas já dadas.
    val definicoes = remember(grupo.map { it.id to it.definicaoJson }) {
        // A definition whose JSON fails to parse maps to null and adds zero pending items, so a
        // malformed form silently hides its requirements instead of crashing the screen.
        grupo.associate { it.id to runCatching { CatalogoParser.definicao(JSONObject(it.definicaoJson)) }.getOrNull() }
    }
    // An answer counts as given if it has a resposta, a non-blank numero or non-blank texto; rows
    // where all three are empty are treated as unanswered.
    val respostas = respostasTodas.filter { it.resposta != null || !it.numero.isNullOrBlank() || it.texto.isNotBlank() }
    // Turns the answers into inspection id → set of answered item keys, so the membership check
    // below is per checklist.
    val respostasPorInspecao = respostas.groupBy({ it.inspecaoId }, { it.itemKey }).mapValues { it.value.toSet() }
    // Example: two checklists with 3 and 1 mandatory items, the first with 2 of them answered and
    // the second with none, give 1 + 1 = 2 pending.
    val pendentes = definicoes.entries.sumOf { (insp, def) ->
        def?.itens?.count { it.obrigatorio && it.key !in (respostasPorInspecao[insp] ?: emptySet()) } ?: 0
    }

    // rememberSaveable keeps the text across configuration changes, independently of the stored
    // draft.
    var resumo by rememberSaveable { mutableStateOf("") }
    // The declaration starts unchecked, so signing stays disabled until the user ticks it.
    var declarou by rememberSaveable { mutableStateOf(false) }
    // O rascunho só volta a ser gravado depois de carregado uma vez.
    var carregado by remember(id) { mutableStateOf(false) }

    // Runs once per id. With no stored draft the defaults stay, but carregado still becomes true
    // so saving is unlocked.
    LaunchedEffect(id) {
        vm.rascunho(id)?.let { resumo = it.resumo; declarou = it.declarou }
        carregado = true
    }

    // A blank summary produces no draft, so the checkbox state alone is never kept. Signature and
    // people are saved as empty JSON arrays.
    fun rascunhoAtual(): RascunhoEntity? =
        if (resumo.isBlank()) null
        else RascunhoEntity(id, resumo, declarou, assinaturaJson = "[]", pessoasJson = "[]")

    // Skipping the save before the load finishes stops the empty initial state from overwriting a
    // stored draft. A blank summary sends null to the view model.
    fun salvarRascunho(aviso: String?) {
        if (carregado) vm.salvarRascunho(rascunhoAtual(), id, aviso)
    }

    fun voltar() {
        salvarRascunho(null)
        onVoltar()
    }

    // While the view model is busy, system back is ignored entirely, so the screen cannot be left
    // mid-signing.
    BackHandler { if (!vm.ocupado) voltar() }

    Tela(
        titulo = "Concluir e assinar",
        subtitulo = listOfNotNull(inspecao?.numero, inspecao?.bemNome).joinToString(" · ").ifBlank { null },
        onVoltar = ::voltar,
        painelLateral = {
            BotaoSecundario("Salvar rascunho e sair", iconeSalvar, habilitado = carregado && !vm.ocupado) {
                // Unlike plain back, this passes a notice to the view model along with the draft.
                salvarRascunho("Rascunho salvo no aparelho. Abra a inspeção em \"Minhas inspeções\" para continuar e fazer o fecho.")
                onVoltar()
            }
            Spacer(Modifier.height(10.dp))
            val rotulo = when {
                vm.ocupado -> "Assinando..."
                // Example: three open checklists label the button "Assinar e concluir os 3".
                grupo.size > 1 -> "Assinar e concluir os ${grupo.size}"
                else -> "Assinar e concluir"
            }
            BotaoPrincipal(
                texto = rotulo,
                icone = iconeAssinar,
                habilitado = declarou && !vm.ocupado,
                onClick = { vm.concluir(ids.ifEmpty { listOf(id) }, resumo, onConcluida) },
            )
        },
    ) {
        // Shown for as long as vm.ocupado holds, the same flag that disables both buttons.
        if (vm.ocupado) LinearProgressIndicator(
            Modifier.fillMaxWidth(),
            color = com.obrarel.techinspecao.ui.theme.inspecao,
        )
        // Dismissing the notice clears vm.mensagem, which removes it from the screen.
        vm.mensagem?.let { Aviso(it) { vm.mensagem = null } }

        Column(
            Modifier.verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Only informs the user; the sign button's enabled state does not depend on pendentes.
            if (pendentes > 0) {
                Text(
                    "$pendentes item(ns) obrigatório(s) sem resposta: o servidor vai recusar a conclusão.",
                    color = alerta, style = MaterialTheme.typography.bodySmall,
                )
            }
            // Grupo: dizer o que vai ser assinado, e dizer que cada um leva o seu Nº.
            if (grupo.size > 1) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Esta assinatura conclui ${grupo.size} checklists", fontWeight = FontWeight.SemiBold)
                    // Each line reads like "1. Título · Nº"; when numero is null the " · " suffix
                    // is dropped.
                    grupo.forEachIndexed { i, g ->
                        Text(
                            "${i + 1}. ${g.titulo}${g.numero?.let { " · $it" } ?: ""}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        "Cada checklist sai com o seu número e o seu relatório, com as mesmas observações.",
                        color = apagado,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Every keystroke is uppercased before it is stored, so the summary and its draft stay
            // in capitals.
            OutlinedTextField(
                value = resumo, onValueChange = { resumo = it.emMaiusculas() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Observações") },
                keyboardOptions = tecladoMaiusculas,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                ),
            )
            Row(verticalAlignment = Alignment.Top) {
                // Unticking turns declarou false again, which disables the sign button at once.
                Checkbox(checked = declarou, onCheckedChange = { declarou = it })
                Text(
                    "Declaro que realizei esta inspeção e que as respostas, medições e fotos registradas " +
                        "correspondem ao que verifiquei.",
                    Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Informational text only; nothing on this screen checks connectivity before calling
            // vm.concluir.
            Text(
                "A conclusão assina com a sua conta: grava o seu nome, a hora e a impressão SHA-256 de todo o " +
                    "conteúdo. Depois dela, a inspeção não muda mais. Exige internet.",
                style = MaterialTheme.typography.bodySmall, color = apagado,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}
