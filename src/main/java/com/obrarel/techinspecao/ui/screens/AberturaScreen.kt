package com.obrarel.techinspecao.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.obrarel.techinspecao.R
import com.obrarel.techinspecao.data.auth.Acesso
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.remote.MarcaEmpresa
import com.obrarel.techinspecao.ui.theme.alerta
import com.obrarel.techinspecao.ui.theme.alertaFundo
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.marca
import com.obrarel.techinspecao.ui.theme.naoConforme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tela de abertura: marca da empresa, e-mail e senha e, depois, o código do autenticador (com o
 * cadastro dele na primeira vez). Uma sessão salva no nível aal2 pula o login.
 */
@Composable
fun AberturaScreen(
    avisoLogin: String?,
    aoComecar: () -> Unit,
    aoAbrirSobre: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val senha = remember { mutableStateOf("") }
    val codigo = remember { mutableStateOf("") }
    // "" means no error.
    val erro = remember { mutableStateOf("") }
    val carregando = remember { mutableStateOf(false) }
    // null = etapa de credenciais (e-mail e senha).
    val etapa = remember { mutableStateOf<Acesso?>(null) }
    // A marca guardada aparece já, mesmo sem conexão; a do servidor a substitui quando chega.
    var empresa by remember { mutableStateOf(MarcaEmpresa.guardada(context)) }

    LaunchedEffect(Unit) {
        // Atualiza a marca da empresa.
        empresa = withContext(Dispatchers.IO) { MarcaEmpresa.atualizar(context) }
    }
    LaunchedEffect(Unit) {
        // Lê a sessão atual guardada para o contexto: só uma sessão liberada (aal2) pula o login.
        if (AuthApiService.logado(context) &&
            withContext(Dispatchers.IO) { AuthApiService.currentSession(context) }.getOrNull() == Acesso.Liberado
        ) {
            aoComecar()
        }
    }

    // Fundo escuro: ícones claros nas barras enquanto a tela está aberta.
    val view = LocalView.current
    DisposableEffect(view) {
        val controller = (context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.isAppearanceLightStatusBars = false
        controller?.isAppearanceLightNavigationBars = false
        // Volta as barras de status e de navegação à aparência clara ao sair da tela.
        onDispose {
            // Light appearance means dark icons on both bars; a null controller leaves the bars
            // untouched.
            controller?.isAppearanceLightStatusBars = true
            controller?.isAppearanceLightNavigationBars = true
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(marca)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Marca da empresa (nome e logo).
        empresa?.let { m ->
            m.logo?.let {
                Image(it.asImageBitmap(), contentDescription = m.nome, Modifier.height(64.dp), contentScale = ContentScale.Fit)
            }
            Text(m.nome, color = Color.White, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.techinspecao_icone),
                contentDescription = "Logo do módulo Inspeção",
                modifier = Modifier.size(40.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.size(10.dp))
            MarcaTechInspecao(tamanho = 26, destacada = true)
        }
        avisoLogin?.let {
            Text(
                it,
                Modifier.fillMaxWidth().background(alertaFundo, RoundedCornerShape(10.dp)).padding(12.dp),
                color = alerta,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                when (val passo = etapa.value) {
                    null -> {
                        OutlinedTextField(
                            value = email.value,
                            onValueChange = { email.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("E-mail") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        )
                        OutlinedTextField(
                            value = senha.value,
                            onValueChange = { senha.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Senha") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        )
                        BotaoPrincipal("Entrar", Icons.AutoMirrored.Outlined.Login, !carregando.value && email.value.isNotBlank() && senha.value.isNotEmpty()) {
                            entrar(scope, carregando, email, senha, erro, context, aoComecar, codigo, etapa)
                        }
                    }
                    else -> {
                        // Cadastro: chave e endereço para o aplicativo autenticador, depois o código.
                        if (passo is Acesso.Cadastro) {
                            Text("Cadastre esta conta no seu aplicativo autenticador com a chave:", color = apagado)
                            SelectionContainer { Text(passo.chave, fontWeight = FontWeight.SemiBold) }
                            Text("ou com o endereço:", color = apagado)
                            SelectionContainer { Text(passo.endereco, style = MaterialTheme.typography.bodySmall) }
                        }
                        Text("Digite o código que o aplicativo autenticador mostra agora.")
                        OutlinedTextField(
                            value = codigo.value,
                            onValueChange = { codigo.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Código") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        )
                        BotaoPrincipal("Confirmar", iconeConferir, !carregando.value && codigo.value.isNotBlank()) {
                            confirmarCodigo(scope, carregando, etapa, codigo, erro, context, aoComecar)
                        }
                        TextButton(onClick = { outraConta(context, etapa, codigo, erro) }) {
                            Text("Outra conta")
                        }
                    }
                }
                if (carregando.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Os erros vêm em português do AuthApiService.
                if (erro.value.isNotEmpty()) {
                    Text(erro.value, color = naoConforme, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        TextButton(onClick = aoAbrirSobre) {
            Text("Sobre", color = Color.White)
        }
    }
}

/** Dispara o sign-in da etapa de credenciais. */
private fun entrar(
    scope: CoroutineScope,
    carregando: MutableState<Boolean>,
    email: MutableState<String>,
    senha: MutableState<String>,
    erro: MutableState<String>,
    context: Context,
    onEntrar: () -> Unit,
    codigo: MutableState<String>,
    etapa: MutableState<Acesso?>,
) {
    scope.launch {
        carregando.value = true
        erro.value = ""
        // Faz o sign-in com o e-mail e a senha digitados.
        withContext(Dispatchers.IO) { AuthApiService.signIn(context, email.value, senha.value) }
            .onSuccess {
                codigo.value = ""
                if (it == Acesso.Liberado) onEntrar() else etapa.value = it
            }
            .onFailure { erro.value = it.message.orEmpty() }
        carregando.value = false
    }
}

/** Confirma o código do MFA. */
private fun confirmarCodigo(
    scope: CoroutineScope,
    carregando: MutableState<Boolean>,
    etapa: MutableState<Acesso?>,
    codigo: MutableState<String>,
    erro: MutableState<String>,
    context: Context,
    onEntrar: () -> Unit,
) {
    val fator = when (val passo = etapa.value) {
        is Acesso.Autenticador -> passo.fatorId
        is Acesso.Cadastro -> passo.fatorId
        else -> return
    }
    scope.launch {
        carregando.value = true
        erro.value = ""
        // Confirma o código digitado para o fator informado.
        withContext(Dispatchers.IO) { AuthApiService.confirmarCodigo(context, fator, codigo.value) }
            .onSuccess { if (it == Acesso.Liberado) onEntrar() else etapa.value = it }
            .onFailure { erro.value = it.message.orEmpty() }
        carregando.value = false
    }
}

/** Volta para acessar outra conta: encerra a sessão começada e volta ao e-mail e à senha. */
private fun outraConta(
    context: Context,
    etapa: MutableState<Acesso?>,
    codigo: MutableState<String>,
    erro: MutableState<String>,
) {
    AuthApiService.signOut(context)
    etapa.value = null
    codigo.value = ""
    erro.value = ""
}
