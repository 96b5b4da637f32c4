/*
 * Hosts the app's navigation graph together with the session and self-update logic around it.
 * AppNavHost builds one InspecaoViewModel from the repository and passes it to every inspection
 * destination. It also provides a CabecalhoApp through LocalCabecalhoApp, so screens share the
 * sign-out, return-to-modules and forced-refresh actions. Every sign-out path calls sair, whether
 * it comes from the user, from vm.sessaoEncerrada, from a failed access check or from Inatividade
 * on resume and every 30 seconds. Update checks run on open and on resume, and any
 * AtualizacaoDisponivel found shows a dialog on top of whatever destination is current.
 */
package com.obrarel.techinspecao.ui.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.obrarel.techinspecao.data.atualizacao.AtualizacaoApp
import com.obrarel.techinspecao.data.atualizacao.AtualizacaoDisponivel
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.repository.InspecaoRepository
import com.obrarel.techinspecao.data.sessao.Inatividade
import com.obrarel.techinspecao.ui.screens.AberturaScreen
import com.obrarel.techinspecao.ui.screens.AbrirChamadoScreen
import com.obrarel.techinspecao.ui.screens.CabecalhoApp
import com.obrarel.techinspecao.ui.screens.CentralModulosScreen
import com.obrarel.techinspecao.ui.screens.ConcluirScreen
import com.obrarel.techinspecao.ui.screens.HomeScreen
import com.obrarel.techinspecao.ui.screens.InspecaoRemotaScreen
import com.obrarel.techinspecao.ui.screens.InspecaoScreen
import com.obrarel.techinspecao.ui.screens.ListaInspecoesScreen
import com.obrarel.techinspecao.ui.screens.LocalCabecalhoApp
import com.obrarel.techinspecao.ui.screens.NovaInspecaoScreen
import com.obrarel.techinspecao.ui.screens.ResultadoAtualizacaoCentral
import com.obrarel.techinspecao.ui.screens.SobreScreen
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AppNavHost(
    repository: InspecaoRepository,
    sessaoEncerrada: Boolean = false
) {
    val nav = rememberNavController()
    val context = LocalContext.current
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // Non-null means a version is waiting to be installed; the dialog at the end of the function
    // is shown only while this holds a value.
    var atualizacao by remember { mutableStateOf<AtualizacaoDisponivel?>(null) }
    // Re-entry flag for atualizarCentralModulos; it is also passed to the header so it can reflect
    // a running refresh.
    var atualizando by remember { mutableStateOf(false) }
    var verificandoAtualizacao by remember { mutableStateOf(false) }
    // Starts at 0, so the first call to verificarAtualizacaoAoAbrir always passes the one-minute
    // gate.
    var ultimaVerificacao by remember { mutableLongStateOf(0L) }
    var baixandoAtualizacao by remember { mutableStateOf(false) }
    var erroAtualizacao by remember { mutableStateOf<String?>(null) }
    // Read once here and re-read on every ON_RESUME, because the user may grant the permission in
    // Android settings and then come back.
    var podeInstalarAtualizacao by remember {
        mutableStateOf(activity?.packageManager?.canRequestPackageInstalls() == true)
    }
    // Remembered so the same factory is reused across recompositions; it ignores modelClass and
    // always builds InspecaoViewModel with the given repository.
    val factory = remember {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                InspecaoViewModel(repository) as T
        }
    }
    // Scoped to the owner of this composition rather than to a destination, so all screens below
    // see the same state.
    val vm: InspecaoViewModel = viewModel(factory = factory)
    // When the host starts after an ended session, the opening screen shows Inatividade.MENSAGEM;
    // otherwise it shows no notice.
    var avisoLogin by remember {
        mutableStateOf(
            if (sessaoEncerrada) {
                Inatividade.MENSAGEM
            } else {
                null
            }
        )
    }

    // Clears the session in AuthApiService, resets the view model, and stores motivo for
    // AberturaScreen to show. It then navigates to abertura with popUpTo(0), so the back stack is
    // popped and the user cannot go back into a signed-out screen.
    fun sair(motivo: String? = null) {
        AuthApiService.signOut(context)
        vm.aoSair()
        avisoLogin = motivo
        nav.navigate("abertura") {
            popUpTo(0)
        }
    }

    // Atualiza acessos, dados do módulo Inspeção e a versão da Central, juntando os erros de cada etapa.
    suspend fun atualizarCentralModulos(): ResultadoAtualizacaoCentral {
        // A second tap while a refresh runs returns at once with a message and no access value,
        // without starting another round.
        if (atualizando) {
            return ResultadoAtualizacaoCentral(null, "A atualização já está em andamento.")
        }
        atualizando = true
        val erros = mutableListOf<String>()
        try {
            // Null here means the access check failed, and only in that case, so later steps can
            // tell "no access" from "unknown".
            val acessoInspecao: Boolean? = try {
                withContext(Dispatchers.IO) { AuthApiService.temAcessoInspecao(context) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure while still logged in is recorded as a partial error. If the session
                // is gone, the user is signed out and the result is returned early with the third
                // flag set to true.
                if (AuthApiService.logado(context)) {
                    erros.add(e.message ?: "Não foi possível atualizar a lista de módulos.")
                    null
                } else {
                    sair("Sua sessão expirou. Entre novamente.")
                    return ResultadoAtualizacaoCentral(null, "Sua sessão expirou. Entre novamente.", true)
                }
            }
            // The catalog is refreshed only with confirmed access; a false or null answer skips
            // this step.
            if (acessoInspecao == true) {
                try {
                    val usuarioId = AuthApiService.usuarioId(context)
                        ?: throw IllegalStateException("Sessão não iniciada. Entre novamente.")
                    vm.forcarAtualizacaoCatalogo(usuarioId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    erros.add(e.message ?: "Não foi possível atualizar os dados do módulo Inspeção.")
                }
            }
            var disponivel: AtualizacaoDisponivel? = null
            var versaoConferida = false
            try {
                // The forced check passes true as the last argument, where the check on open
                // passes false.
                disponivel = withContext(Dispatchers.IO) {
                    AtualizacaoApp.verificar(
                        context,
                        "https://storage.example/app-android/inspecao.update.json",
                        context.packageName,
                        7,
                        true
                    )
                }
                // Assigned even when null, so a successful check that finds nothing also hides a
                // previously shown dialog.
                atualizacao = disponivel
                erroAtualizacao = null
                versaoConferida = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                erros.add(e.message ?: "Não foi possível verificar a versão da Central.")
            }
            // Example: access true with a failing version check gives "Atualização parcial: dados
            // do módulo Inspeção atualizados. <error>".
            val feitos = mutableListOf<String>()
            if (acessoInspecao == true) {
                feitos.add("dados do módulo Inspeção atualizados")
            } else if (acessoInspecao == false) {
                feitos.add("acessos aos módulos atualizados")
            }
            if (disponivel != null) {
                feitos.add("versão ${disponivel.versionName} disponível para instalar")
            } else if (versaoConferida) {
                feitos.add("Central conferida; nenhuma versão nova encontrada")
            }
            // With errors and no completed step, only the joined errors are returned; the third
            // field of the result is true whenever any error was recorded.
            val mensagem = when {
                erros.isNotEmpty() && feitos.isNotEmpty() ->
                    "Atualização parcial: ${feitos.joinToString("; ")}. ${erros.joinToString(" ")}"
                erros.isNotEmpty() -> erros.joinToString(" ")
                else -> "Concluído: ${feitos.joinToString("; ").ifBlank { "Central e módulos verificados" }}."
            }
            return ResultadoAtualizacaoCentral(acessoInspecao, mensagem, erros.isNotEmpty())
        } finally {
            // Runs on every exit, including the early session-expired return and cancellation, so
            // the button is never left locked.
            atualizando = false
        }
    }

    // Procura nova versão no máximo uma vez por minuto, sem repetir enquanto há uma pendente.
    fun verificarAtualizacaoAoAbrir() {
        val agora = System.currentTimeMillis()
        // Example: a resume 40 seconds after the last check gives 40_000 < 60_000, so it returns
        // without checking. It also skips while a check or download is running, or while an update
        // is already pending.
        if (verificandoAtualizacao || baixandoAtualizacao || atualizacao != null || agora - ultimaVerificacao < 60_000) return
        // Stamped before launching, so a resume during the network call is also blocked.
        ultimaVerificacao = agora
        verificandoAtualizacao = true
        scope.launch {
            try {
                val encontrada = withContext(Dispatchers.IO) {
                    AtualizacaoApp.verificar(
                        context,
                        "https://storage.example/app-android/inspecao.update.json",
                        context.packageName,
                        7,
                        false
                    )
                }
                // Exceptions from this check are not caught here; the finally block only
                // guarantees the flag is reset.
                atualizacao = encontrada
            } finally {
                verificandoAtualizacao = false
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle, so the observer is moved if the owner changes and removed when this
    // leaves composition.
    DisposableEffect(lifecycleOwner.lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Inactivity is enforced only for a logged-in user; the install permission and
                // update check are refreshed on every resume regardless.
                if (AuthApiService.logado(context) && Inatividade.venceu(context)) {
                    sair(Inatividade.MENSAGEM)
                }
                podeInstalarAtualizacao =
                    activity?.packageManager?.canRequestPackageInstalls() == true
                verificarAtualizacaoAoAbrir()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Starts once per composition. The first check here and the ON_RESUME check share the
    // one-minute gate, so opening the app does not run two checks.
    LaunchedEffect(Unit) {
        verificarAtualizacaoAoAbrir()
        while (true) {
            // Polls every 30 seconds but signs out only while the screen is at least RESUMED, so a
            // backgrounded app is handled by the ON_RESUME path instead.
            delay(30_000)
            val lifecycle = lifecycleOwner.lifecycle
            if (
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                AuthApiService.logado(context) &&
                Inatividade.venceu(context)
            ) {
                sair(Inatividade.MENSAGEM)
            }
        }
    }

    // Runs again each time vm.sessaoEncerrada changes and signs out, without a notice, when it
    // becomes true.
    LaunchedEffect(vm.sessaoEncerrada) {
        if (vm.sessaoEncerrada) {
            sair()
        }
    }

    // The header lambdas are rebuilt on each recomposition; atualizando is read here, so the
    // header follows the refresh flag.
    val cabecalhoCentral = CabecalhoApp(
        email = { AuthApiService.email(context) },
        onVoltarModulos = {
            if (!nav.popBackStack("modulos", inclusive = false)) {
                nav.navigate("modulos") {
                    popUpTo("abertura") { inclusive = true }
                    launchSingleTop = true
                }
            }
        },
        onSobre = { nav.navigate("sobre") },
        onSair = { sair() },
        onForcarAtualizacao = {
            scope.launch {
                // The header shows the result as a long toast, while the modulos screen below
                // receives it directly from the suspend call.
                val resultado = atualizarCentralModulos()
                Toast.makeText(context, resultado.mensagem, Toast.LENGTH_LONG).show()
            }
        },
        atualizando = atualizando
    )

    CompositionLocalProvider(LocalCabecalhoApp provides cabecalhoCentral) {
        // Every route is a plain string, and routes with an id take their argument from the path
        // segment.
        NavHost(navController = nav, startDestination = "abertura") {
        composable("modulos") {
            CentralModulosScreen(
                onAbrirInspecao = { nav.navigate("home") },
                onSobre = { nav.navigate("sobre") },
                onSair = { sair() },
                onSessaoExpirada = {
                    sair("Sua sessão expirou. Entre novamente.")
                },
                onForcarAtualizacao = {
                    atualizarCentralModulos()
                }
            )
        }

        // aoComecar clears any notice, restarts the inactivity count and replaces abertura with
        // modulos, so back does not return to the opening screen.
        composable("abertura") {
            AberturaScreen(
                avisoLogin = avisoLogin,
                aoComecar = {
                    avisoLogin = null
                    Inatividade.reiniciar(context)
                    nav.navigate("modulos") {
                        popUpTo("abertura") { inclusive = true }
                    }
                },
                aoAbrirSobre = { nav.navigate("sobre") }
            )
        }

        composable("sobre") {
            // Read at composition, so the chamado action is offered only when logged in; a null
            // callback is what SobreScreen receives otherwise.
            val logado = AuthApiService.logado(context)
            SobreScreen(
                onVoltar = { nav.popBackStack() },
                onAbrirChamado = if (logado) {
                    { nav.navigate("chamado") }
                } else {
                    null
                }
            )
        }

        composable("chamado") {
            AbrirChamadoScreen(
                vm = vm,
                onVoltar = { nav.popBackStack() }
            )
        }

        // usuarioId may be null and is passed to HomeScreen as is.
        composable("home") {
            HomeScreen(
                vm = vm,
                uid = AuthApiService.usuarioId(context),
                onNovaInspecao = { nav.navigate("nova") },
                onVerLista = { nav.navigate("lista") }
            )
        }

        composable("nova") {
            NovaInspecaoScreen(
                vm = vm,
                onVoltar = { nav.popBackStack() },
                onCriada = { id ->
                    nav.navigate("inspecao/$id") { popUpTo("nova") { inclusive = true } }
                }
            )
        }

        composable("lista") {
            ListaInspecoesScreen(
                vm = vm,
                onVoltar = { nav.popBackStack() },
                onAbrir = { id -> nav.navigate("inspecao/$id") },
                onAbrirRemota = { id -> nav.navigate("remota/$id") }
            )
        }

        composable(
            "remota/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType })
        ) { backStack ->
            val id = backStack.arguments?.getString("id") ?: return@composable
            InspecaoRemotaScreen(
                vm = vm,
                remoteId = id,
                aoVoltar = { nav.popBackStack() },
                aoAbrirLocal = { localId ->
                    nav.navigate("inspecao/$localId") {
                        // Pops the remote entry by its route pattern, so back from the local copy
                        // returns to the list.
                        popUpTo("remota/{id}") { inclusive = true }
                    }
                }
            )
        }

        composable(
            "inspecao/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) { backStack ->
            val id = backStack.arguments?.getLong("id") ?: return@composable
            InspecaoScreen(
                vm = vm,
                id = id,
                onVoltar = { nav.popBackStack() },
                onConcluir = { nav.navigate("concluir/$id") },
                onTrocarInspecao = { outroId ->
                    nav.navigate("inspecao/$outroId") { popUpTo("inspecao/{id}") { inclusive = true } }
                }
            )
        }

        composable(
            "concluir/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) { backStack ->
            val id = backStack.arguments?.getLong("id") ?: return@composable
            // Both leaving and finishing simply pop, returning to the inspection that opened this
            // screen.
            ConcluirScreen(
                vm = vm,
                id = id,
                onVoltar = { nav.popBackStack() },
                onConcluida = { nav.popBackStack() }
            )
        }
        }
    }

    // Drawn after the NavHost so the dialog appears over any destination; disponivel is fixed for
    // this composition.
    atualizacao?.let { disponivel ->
        fun adiarAtualizacao() {
            // Mandatory versions and running downloads cannot be postponed, so dismissing the
            // dialog does nothing then. Otherwise the versionCode is recorded through
            // AtualizacaoApp.adiar and the dialog closes.
            if (!disponivel.obrigatoria && !baixandoAtualizacao) {
                AtualizacaoApp.adiar(context, disponivel.versionCode)
                atualizacao = null
            }
        }

        // Sem permissão, abre as configurações do Android; com permissão, baixa e instala.
        fun abrirInstalacao() {
            // Both branches need an Activity, so a non-Activity context makes the button do
            // nothing.
            val activityAtual = activity ?: return
            erroAtualizacao = null
            if (!podeInstalarAtualizacao) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activityAtual.packageName}")
                )
                // A failure to open settings is shown inside the dialog instead of crashing.
                runCatching { activityAtual.startActivity(intent) }
                    .onFailure {
                        erroAtualizacao = "Não foi possível abrir as configurações de instalação."
                    }
            } else {
                scope.launch {
                    // Set before the download so the buttons disable and the on-resume check is
                    // skipped until it ends.
                    baixandoAtualizacao = true
                    try {
                        val apk = AtualizacaoApp.baixar(context, disponivel)
                        // Nested so that a failure to open the installer, after a good download,
                        // gets its own message instead of the download error.
                        try {
                            AtualizacaoApp.abrirInstalador(activityAtual, apk)
                        } catch (e: Exception) {
                            erroAtualizacao =
                                "O APK foi baixado, mas não foi possível abrir o instalador do Android."
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops normally, while the
                        // finally block still clears the downloading flag.
                        throw e
                    } catch (e: Exception) {
                        erroAtualizacao = e.message ?: "Não foi possível baixar a atualização."
                    } finally {
                        baixandoAtualizacao = false
                    }
                }
            }
        }

        AlertDialog(
            onDismissRequest = { adiarAtualizacao() },
            confirmButton = {
                Button(
                    onClick = { abrirInstalacao() },
                    enabled = !baixandoAtualizacao
                ) {
                    // Example: with no install permission and no download running, the label is
                    // "Permitir instalação".
                    Text(
                        when {
                            baixandoAtualizacao -> "Baixando…"
                            !podeInstalarAtualizacao -> "Permitir instalação"
                            else -> "Atualizar agora"
                        }
                    )
                }
            },
            dismissButton = if (disponivel.obrigatoria) null else {
                {
                    TextButton(
                        onClick = {
                            AtualizacaoApp.adiar(context, disponivel.versionCode)
                            atualizacao = null
                        },
                        enabled = !baixandoAtualizacao
                    ) { Text("Agora não") }
                }
            },
            title = { Text("Atualização do aplicativo") },
            text = {
                Column {
                    Text("A versão ${disponivel.versionName} da Central e dos módulos está pronta para instalar.")
                    // Release notes appear only when they contain text other than whitespace.
                    if (disponivel.notas.isNotBlank()) {
                        Text(disponivel.notas, modifier = Modifier.padding(top = 8.dp))
                    }
                    Text(
                        text = if (podeInstalarAtualizacao) {
                            "O Android pedirá sua confirmação para concluir a instalação."
                        } else {
                            "Permita a instalação deste app nas configurações do Android para continuar."
                        },
                        modifier = Modifier.padding(top = 8.dp)
                    )
                    // Shows the last settings, download or installer error; it is cleared at the
                    // start of each new attempt.
                    erroAtualizacao?.let { mensagem ->
                        Text(
                            text = mensagem,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                    // The spinner tracks the same flag that disables both buttons.
                    if (baixandoAtualizacao) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(top = 12.dp)
                        )
                    }
                }
            }
        )
    }
}
