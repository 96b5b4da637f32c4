/*
 * Compose screen for opening a support ticket: it collects type, module, urgency, a short
 * description, details, optional device diagnostics and up to three photos into a NovoChamado
 * draft, and sends it through the view model. The draft is rebuilt on every recomposition, and its
 * own problema() result decides both the footer message and whether sending is allowed. Camera
 * photos are written to a cache subfolder and tracked, so removing a photo or leaving the screen
 * deletes them, while gallery photos are only referenced by Uri. After the view model reports a
 * sent ticket, the screen shows the protocol confirmation instead of the form.
 */
package com.obrarel.techinspecao.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.obrarel.techinspecao.domain.ASSUNTO_MAXIMO
import com.obrarel.techinspecao.domain.DESCRICAO_MAXIMA
import com.obrarel.techinspecao.domain.LIMITE_FOTOS_CHAMADO
import com.obrarel.techinspecao.domain.MODULOS_CHAMADO
import com.obrarel.techinspecao.domain.NovoChamado
import com.obrarel.techinspecao.domain.TIPOS_CHAMADO
import com.obrarel.techinspecao.domain.URGENCIAS_CHAMADO
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.conforme
import com.obrarel.techinspecao.ui.theme.marca
import com.obrarel.techinspecao.ui.theme.naoConforme
import com.obrarel.techinspecao.ui.theme.papel
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel
import java.io.File
import java.util.UUID

/**
 * Calls vm.novoChamado() and loads the diagnostics once on entry. Sending passes the current draft
 * to vm.abrirChamado, and the screen switches to ChamadoEnviado when vm.chamadoAberto becomes
 * non-null.
 */
@Composable
fun AbrirChamadoScreen(vm: InspecaoViewModel, onVoltar: () -> Unit) {
    val contexto = LocalContext.current

    // Rascunho em rememberSaveable: sobrevive à rotação da tela.
    var tipo by rememberSaveable { mutableStateOf("problem") }
    var modulo by rememberSaveable { mutableStateOf("Inspeção") }
    // "down" is the only urgency that shows the warning text under the selectors.
    var urgencia by rememberSaveable { mutableStateOf("normal") }
    var assunto by rememberSaveable { mutableStateOf("") }
    var detalhes by rememberSaveable { mutableStateOf("") }
    // Starts checked. When unchecked, the draft carries an empty string, but diagnostico is still
    // collected and kept.
    var enviarDiagnostico by rememberSaveable { mutableStateOf(true) }

    // Diagnóstico do aparelho, coletado ao abrir a tela.
    var diagnostico by remember { mutableStateOf("") }

    // Fotos anexadas e os arquivos de câmera criados no cache por esta tela.
    val fotos = remember { mutableStateListOf<Uri>() }
    // Holds only files created by the camera button, never gallery Uris. It lets a removed Uri be
    // mapped back to its file, and lets onDispose find the leftovers. Unlike caminhoCamera, both
    // lists use plain remember.
    val arquivosPendentes = remember { mutableStateListOf<File>() }
    // Saveable so the target path survives if the activity is recreated while the camera app is
    // open. It is cleared as soon as the result arrives.
    var caminhoCamera by rememberSaveable { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once when the screen enters composition, not on recomposition.
    // Until diagnosticoDoAparelho returns, diagnostico stays "", so the draft sends nothing and
    // the preview stays hidden.
    LaunchedEffect(Unit) {
        vm.novoChamado()
        diagnostico = vm.diagnosticoDoAparelho()
    }
    // Ao sair da tela, apaga as fotos da câmera que ficaram no cache.
    DisposableEffect(Unit) {
        // Deletes every camera file still tracked, whether or not the ticket was sent. Gallery
        // images are not touched.
        onDispose { arquivosPendentes.forEach { it.delete() } }
    }

    // TakePicture reports only success as a Boolean, so the file to check comes from
    // caminhoCamera, which was set just before launching.
    val lancarCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { tirou ->
        val arquivo = caminhoCamera?.let { File(it) }
        caminhoCamera = null
        // Requires a non-empty file even when the result is true. For example, a camera app that
        // returns success but writes 0 bytes gets its file deleted, and nothing is attached.
        if (tirou && arquivo != null && arquivo.length() > 0) {
            arquivosPendentes.add(arquivo)
            fotos.add(Uri.fromFile(arquivo))
        } else {
            arquivo?.delete() // não deixa arquivo vazio depois de cancelar ou falhar
        }
    }

    // The picker returns null on cancel. The size check is repeated here because the button was
    // enabled when the list had fewer photos. With 3 photos already attached, a returned Uri is
    // dropped.
    val lancarGaleria = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null && fotos.size < LIMITE_FOTOS_CHAMADO) fotos.add(uri)
    }

    // fotos.toList() snapshots the state list, so the draft holds a plain copy rather than the
    // live list.
    val draft = NovoChamado(
        tipo,
        modulo,
        urgencia,
        assunto,
        detalhes,
        if (enviarDiagnostico) diagnostico else "",
        fotos.toList(),
    )
    // A null result means the draft is valid. Any text returned is shown in the footer and
    // disables the send button.
    val erro = draft.problema()

    // The early return renders only the confirmation. The form state stays remembered while this
    // composable stays in composition.
    vm.chamadoAberto?.let { enviado ->
        ChamadoEnviado(enviado.protocolo, onVoltar)
        return
    }

    Tela(
        titulo = "Abrir chamado",
        subtitulo = "Suporte da Norvale Sistemas",
        onVoltar = onVoltar,
        painelLateral = {
            vm.mensagem?.let {
                // The view model message appears above the validation line in the non-conforming
                // colour.
                Text(it, color = naoConforme, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 8.dp))
            }
            Text(
                text = erro ?: "Pronto para enviar. Precisa de internet.",
                color = if (erro == null) conforme else apagado,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 10.dp),
            )
            BotaoPrincipal(
                texto = if (vm.ocupado) "Enviando…" else "Enviar chamado",
                icone = iconeEnviar,
                habilitado = erro == null && !vm.ocupado,
                onClick = { vm.abrirChamado(draft) },
            )
        },
    ) {
        // Scrolls vertically so the long form fits behind the fixed footer.
        Column(
            modifier = Modifier
                .background(papel)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Map keys are the stored values and map values are the labels shown. MODULOS_CHAMADO
            // is a plain list, so each module is its own label.
            Seletor("Tipo", TIPOS_CHAMADO.keys.toList(), tipo, { TIPOS_CHAMADO.getValue(it) }, { tipo = it })
            Seletor("Módulo", MODULOS_CHAMADO, modulo, { it }, { modulo = it })
            Seletor("Urgência", URGENCIAS_CHAMADO.keys.toList(), urgencia, { URGENCIAS_CHAMADO.getValue(it) }, { urgencia = it })
            // Shown only for "down", to warn that the team will be alerted as urgent.
            if (urgencia == "down") {
                Text(
                    "Use \"Sistema parado\" só quando ninguém consegue trabalhar: o suporte é avisado como urgente.",
                    color = naoConforme,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The cap also truncates pasted text, so the counter never goes above 150/150.
            OutlinedTextField(
                value = assunto,
                onValueChange = { assunto = it.take(ASSUNTO_MAXIMO) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Descrição curta") },
                supportingText = { Text("${assunto.length}/150") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = coresDoCampo(),
            )
            // Capped at 5000 characters in the same way, with no visible counter.
            OutlinedTextField(
                value = detalhes,
                onValueChange = { detalhes = it.take(DESCRICAO_MAXIMA) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Detalhes") },
                placeholder = { Text("O que aconteceu? Quando? Em qual inspeção?") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                minLines = 5,
                shape = RoundedCornerShape(12.dp),
                colors = coresDoCampo(),
            )

            // Fotos
            Text("Fotos (até 3)", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The number shown is position + 1 and shifts after a removal. Removal works by Uri,
            // not by index.
            fotos.forEachIndexed { i, uri ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Foto ${i + 1}", modifier = Modifier.weight(1f), color = marca)
                    TextButton(
                        onClick = {
                            fotos.remove(uri)
                            val arquivo = arquivosPendentes.firstOrNull { Uri.fromFile(it) == uri }
                            if (arquivo != null) {
                                // Removing from the tracked list before deleting keeps onDispose
                                // from deleting the same file again.
                                arquivosPendentes.remove(arquivo)
                                arquivo.delete()
                            }
                        },
                    ) { Text("Remover") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each tap creates a new UUID-named file in cache/camera. The path is saved before
                // launch so the result callback can find it. getUriForFile needs the packageName +
                // ".fotos" authority to match a declared FileProvider.
                OutlinedButton(
                    onClick = {
                        // A câmera grava no cache; o FileProvider dá acesso ao arquivo.
                        val pasta = File(contexto.cacheDir, "camera").apply { mkdirs() }
                        val arquivo = File(pasta, "${UUID.randomUUID()}.jpg")
                        caminhoCamera = arquivo.absolutePath
                        val uri = FileProvider.getUriForFile(
                            contexto,
                            contexto.packageName + ".fotos",
                            arquivo,
                        )
                        lancarCamera.launch(uri)
                    },
                    enabled = fotos.size < LIMITE_FOTOS_CHAMADO && !vm.ocupado,
                ) { Text("Tirar foto") }
                // ImageOnly limits the system picker to images. Only the returned Uri is kept, and
                // no copy is made.
                OutlinedButton(
                    onClick = {
                        lancarGaleria.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    enabled = fotos.size < LIMITE_FOTOS_CHAMADO && !vm.ocupado,
                ) { Text("Escolher da galeria") }
            }

            // Diagnóstico técnico
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = enviarDiagnostico, onCheckedChange = { enviarDiagnostico = it })
                        Text("Enviar informações técnicas do aparelho", fontWeight = FontWeight.Medium)
                    }
                    // The diagnostics text is previewed only while the box is checked and
                    // collection has produced non-blank text.
                    if (enviarDiagnostico && diagnostico.isNotBlank()) {
                        Text(
                            diagnostico,
                            color = apagado,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(start = 12.dp),
                        )
                    }
                    Text(
                        "Ajudam a equipe a entender o problema. Não levam respostas nem fotos das inspeções.",
                        color = apagado,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 12.dp, top = 6.dp),
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Confirmation view whose only action, in both the header and the footer, is onVoltar.
 */
@Composable
private fun ChamadoEnviado(protocolo: String, onVoltar: () -> Unit) {
    Tela(
        titulo = "Chamado enviado",
        onVoltar = onVoltar,
        painelLateral = { BotaoPrincipal("Voltar", iconeVoltar, true, onClick = onVoltar) },
    ) {
        Column(
            modifier = Modifier.background(papel).padding(20.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Protocolo", color = apagado, style = MaterialTheme.typography.labelMedium)
            // The protocol is the only value taken from the sent ticket, shown large so the user
            // can note it.
            Text(protocolo, color = marca, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "Registrado na central de chamados da Norvale Sistemas. Acompanhe as respostas no site, " +
                    "em \"Meus chamados\" (menu da sua conta).",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "Guarde o protocolo para falar com o suporte sobre este chamado.",
                color = apagado,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
