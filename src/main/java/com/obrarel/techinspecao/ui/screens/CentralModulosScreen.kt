/*
 * Shows a module hub whose content depends on whether the signed-in account can use the inspection
 * module. A LaunchedEffect asks AuthApiService about that access on the IO dispatcher and stores
 * the answer in remembered state. It asks on first composition, and again whenever the user id or
 * the retry counter changes. A when block turns that state into one of four views: a loading line,
 * an error with retry, a clickable inspection card, or a no-modules notice. A separate button runs
 * the caller's suspend refresh in the composition scope; its result can overwrite the access flag
 * and adds a message line. All navigation goes through the callback parameters.
 */
package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obrarel.techinspecao.R
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.linha
import com.obrarel.techinspecao.ui.theme.marca
import com.obrarel.techinspecao.ui.theme.naoConforme

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Resultado de "Atualizar Central e módulos": acesso ao módulo (null = mantém), mensagem e falha.
data class ResultadoAtualizacaoCentral(val acessoInspecao: Boolean?, val mensagem: String, val houveFalha: Boolean = false)

/**
 * onForcarAtualizacao is only invoked from the refresh button's coroutine. Any non-cancellation
 * exception it throws is caught and shown as a failure message instead of escaping.
 */
@Composable
fun CentralModulosScreen(
    onAbrirInspecao: () -> Unit,
    onSobre: () -> Unit,
    onSair: () -> Unit,
    onSessaoExpirada: () -> Unit,
    onForcarAtualizacao: suspend () -> ResultadoAtualizacaoCentral,
) {
    /**
     * The same context feeds both the effect key (the user id) and the access query.
     */
    val context = LocalContext.current
    /**
     * This scope is bound to this composition, so a refresh still running when the screen leaves
     * composition is cancelled with it.
     */
    val scope = rememberCoroutineScope()

    /**
     * Starts true so the first frame shows the loading line rather than the no-modules notice
     * before the effect has run.
     */
    var carregandoModulos by remember { mutableStateOf(true) }
    var inspecaoLiberada by remember { mutableStateOf(false) }
    var falhaAoConsultar by remember { mutableStateOf(false) }
    /**
     * Only its changes matter; the value is never read except as an effect key, so each increment
     * restarts the access query.
     */
    var tentativas by remember { mutableIntStateOf(0) }
    /**
     * Guards against overlapping refreshes, both through the button's enabled flag and through the
     * check inside onClick.
     */
    var atualizandoTudo by remember { mutableStateOf(false) }
    /**
     * Null hides the message line under the refresh button.
     */
    var resultadoAtualizacao by remember { mutableStateOf<String?>(null) }
    var atualizacaoFalhou by remember { mutableStateOf(false) }

    // Consulta de novo a cada troca de usuário ou nova tentativa.
    LaunchedEffect(AuthApiService.usuarioId(context), tentativas) {
        // Both flags are reset before querying, so a retry replaces the old error with the loading
        // line.
        carregandoModulos = true
        falhaAoConsultar = false
        val resultado = withContext(Dispatchers.IO) {
            // runCatching turns any thrown error into a Result, so the failure branch below
            // handles it instead of the effect crashing.
            runCatching { AuthApiService.temAcessoInspecao(context) }
        }
        resultado.onSuccess { inspecaoLiberada = it }
        // Access is revoked on any failure, so a stale true never survives a failed check.
        resultado.exceptionOrNull()?.let { erro ->
            inspecaoLiberada = false
            // A 401 is reported through onSessaoExpirada and leaves falhaAoConsultar false. If the
            // screen stays composed, it then shows the no-modules notice rather than the retry
            // prompt.
            if (erro is ApiException && erro.status == 401) {
                onSessaoExpirada()
            } else {
                falhaAoConsultar = true
            }
        }
        // Runs after both success and failure, ending the loading view in every case.
        carregandoModulos = false
    }

    Tela {
        // Vertical scrolling keeps the refresh and Sobre buttons reachable when content exceeds
        // the screen height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.obrarel_ops_icon_192),
                    contentDescription = "Central Exemplo Campo",
                    modifier = Modifier.size(48.dp),
                    contentScale = ContentScale.Fit,
                )
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(
                        text = "Exemplo Sistemas",
                        color = apagado,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        text = "Exemplo Campo",
                        color = marca,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                // The weighted spacer absorbs the free width, pushing the Sair button to the row's
                // end.
                Spacer(Modifier.weight(1f))
                OutlinedButton(
                    onClick = onSair,
                    shape = RoundedCornerShape(12.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Logout,
                        contentDescription = "Sair",
                        modifier = Modifier.size(18.dp),
                        tint = apagado,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Sair", color = apagado, fontWeight = FontWeight.SemiBold)
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "Módulos",
                    color = marca,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    text = "Ferramentas para sua equipe, em um só lugar.",
                    color = apagado,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Branch order sets the priority: loading beats failure, and failure beats access.
                // For example, with carregandoModulos and inspecaoLiberada both true, only the
                // loading line shows.
                when {
                    carregandoModulos -> {
                        Text(
                            text = "Verificando seus módulos...",
                            color = apagado,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    falhaAoConsultar -> {
                        Text(
                            text = "Não foi possível verificar seus módulos. Confira a conexão e tente novamente.",
                            color = apagado,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        TextButton(
                            onClick = { tentativas++ },
                        ) {
                            Text("Tentar novamente")
                        }
                    }
                    inspecaoLiberada -> {
                        // The whole card is the click target; onClickLabel gives accessibility
                        // services the action description.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(
                                    onClickLabel = "Abrir módulo Inspeção",
                                    onClick = onAbrirInspecao,
                                ),
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                            border = BorderStroke(1.dp, linha),
                        ) {
                            Row(
                                modifier = Modifier.padding(18.dp),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Surface(
                                    modifier = Modifier.size(48.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    color = MaterialTheme.colorScheme.surfaceVariant,
                                ) {
                                    Box(contentAlignment = Alignment.Center) {
                                        // The description is null because the card already carries
                                        // its own click label and visible text.
                                        Icon(
                                            imageVector = Icons.Outlined.Description,
                                            contentDescription = null,
                                            modifier = Modifier.size(24.dp),
                                            tint = marca,
                                        )
                                    }
                                }

                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        Text(
                                            text = "Inspeção",
                                            color = marca,
                                            style = MaterialTheme.typography.titleMedium,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                    Text(
                                        text = "Planos, inspeções e evidências em campo.",
                                        color = apagado,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }

                                Icon(
                                    imageVector = Icons.Outlined.ArrowForward,
                                    contentDescription = null,
                                    tint = apagado,
                                )
                            }
                        }
                    }
                    else -> {
                        // Reached when not loading, no failure is flagged and access is false.
                        // That includes the state right after a 401 response.
                        Text(
                            text = "Sua conta ainda não tem módulos liberados. Fale com o administrador da empresa.",
                            color = apagado,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            OutlinedButton(
                onClick = {
                    if (!atualizandoTudo) {
                        scope.launch {
                            atualizandoTudo = true
                            atualizacaoFalhou = false
                            // The previous message is cleared so an old result is not shown during
                            // a new refresh.
                            resultadoAtualizacao = null
                            try {
                                val central = onForcarAtualizacao()
                                // A null acessoInspecao keeps the current flag. A non-null value
                                // also clears falhaAoConsultar, so the card or the no-modules
                                // notice replaces the error. carregandoModulos is untouched, so an
                                // in-flight query still shows the loading line.
                                central.acessoInspecao?.let { liberada ->
                                    inspecaoLiberada = liberada
                                    falhaAoConsultar = false
                                }
                                resultadoAtualizacao = central.mensagem
                                // houveFalha defaults to false, so a result built without it is
                                // shown in the normal color.
                                atualizacaoFalhou = central.houveFalha
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // The fixed text is used only when the exception carries no
                                // message.
                                resultadoAtualizacao = e.message
                                    ?: "Não foi possível atualizar a Central e os módulos."
                                atualizacaoFalhou = true
                            } finally {
                                // Runs on success, failure and cancellation, so the button never
                                // stays disabled after a refresh ends.
                                atualizandoTudo = false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !atualizandoTudo,
                shape = RoundedCornerShape(14.dp),
            ) {
                // While running, the button shows a spinner and the in-progress label in place of
                // the icon and the normal label.
                if (atualizandoTudo) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                    Text("Atualizando Central e módulos…", Modifier.padding(start = 10.dp))
                } else {
                    Icon(
                        imageVector = iconeSincronizar,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = marca,
                    )
                    Text(
                        "Atualizar Central e módulos",
                        Modifier.padding(start = 10.dp),
                        color = marca,
                    )
                }
            }
            resultadoAtualizacao?.let { texto ->
                Text(
                    text = texto,
                    color = if (atualizacaoFalhou) naoConforme else apagado,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            TextButton(
                onClick = onSobre,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text("Sobre")
            }
        }
    }
}
