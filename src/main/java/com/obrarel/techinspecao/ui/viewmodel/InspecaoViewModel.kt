/*
 * Holds the screen state for inspection work on Android. It exposes repository flows as StateFlows
 * and keeps Compose state fields that the screens read. Actions launch coroutines in
 * viewModelScope. Most of them run through executar, which raises ocupado and turns the returned
 * text or the failure into mensagem; other actions keep their own flags, such as carregandoRemotas
 * and continuando. Failures are turned into text by falha, which also sets sessaoEncerrada on a
 * 401. Revision takes two steps: prepararRevisao stores a pending revisaoParaConfirmar, and
 * confirmarRevisao applies it, bumps geracaoRevisao and starts conferirEnvio.
 */
package com.obrarel.techinspecao.ui.viewmodel

import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.RascunhoEntity
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.repository.AcessoInspecao
import com.obrarel.techinspecao.data.repository.InspecaoRepository
import com.obrarel.techinspecao.data.repository.RevisaoInspecao
import com.obrarel.techinspecao.data.repository.abrirChamado
import com.obrarel.techinspecao.domain.Bem
import com.obrarel.techinspecao.domain.ChamadoAberto
import com.obrarel.techinspecao.domain.Checklist
import com.obrarel.techinspecao.domain.DetalheRemoto
import com.obrarel.techinspecao.domain.Equipamento
import com.obrarel.techinspecao.domain.InspecaoRemota
import com.obrarel.techinspecao.domain.NovoChamado
import java.io.IOException
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class InspecaoViewModel(private val repository: InspecaoRepository) : ViewModel() {

    /**
     * Eagerly starts collecting when the ViewModel is built, so the catalog is held even with no
     * screen observing; it stays null until the repository emits.
     */
    val catalogo = repository.catalogo.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * WhileSubscribed(5_000) keeps the upstream running for 5 seconds after the last collector
     * leaves, so a short gap such as a rotation does not restart the query.
     */
    val inspecoes = repository.inspecoes().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val totalInspecoes = repository.totalInspecoes().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val comRascunho = repository.comRascunho().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val pendentes = repository.pendentes().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * Public setter so the screen can clear the message after showing it.
     */
    var mensagem by mutableStateOf<String?>(null)
    var ocupado by mutableStateOf(false)
        private set
    /**
     * Set only on a 401, in falha or executar, and reset only in aoSair.
     */
    var sessaoEncerrada by mutableStateOf(false)
        private set
    var remotas by mutableStateOf<List<InspecaoRemota>?>(null)
        private set
    var carregandoRemotas by mutableStateOf(false)
        private set
    var erroRemotas by mutableStateOf<String?>(null)
        private set
    var meuId by mutableStateOf<String?>(null)
        private set
    var continuando by mutableStateOf(false)
        private set
    var erroContinuar by mutableStateOf<String?>(null)
    var revisaoParaConfirmar by mutableStateOf<RevisaoInspecao?>(null)
        private set
    /**
     * Incremented on every confirmed revision, so a screen can key on it to reload local data.
     */
    var geracaoRevisao by mutableStateOf(0)
        private set
    /**
     * Tracks the send check for one inspection id at a time; checking another id replaces it.
     */
    var conferencia by mutableStateOf<Conferencia?>(null)
        private set
    var chamadoAberto by mutableStateOf<ChamadoAberto?>(null)
        private set

    /**
     * Consulta no servidor as Inspeções liberadas a este usuário e, se ainda não souber, o id do usuário.
     */
    fun carregarRemotas() {
        // Ignores a call while a load is still running.
        if (carregandoRemotas) return
        viewModelScope.launch {
            carregandoRemotas = true
            erroRemotas = null
            try {
                remotas = repository.inspecoesNoServidor()
                // The user id is fetched only once, and its failure is swallowed so that it never
                // shows up as erroRemotas.
                if (meuId == null) meuId = runCatching { repository.meuUsuarioId() }.getOrNull()
            } catch (e: Exception) {
                erroRemotas = falha(e)
            } finally {
                carregandoRemotas = false
            }
        }
    }

    /**
     * Searches only the last loaded list; returns null if nothing is loaded or the id is absent.
     */
    fun remota(id: String): InspecaoRemota? = remotas?.firstOrNull { it.id == id }

    /** Traz para este aparelho uma Inspeção remota e a abre para continuar. */
    fun continuar(remota: InspecaoRemota, aoAbrir: (Long) -> Unit) {
        if (continuando) return
        viewModelScope.launch {
            continuando = true
            erroContinuar = null
            try {
                val localId = repository.continuarNoAparelho(remota)
                mensagem = "Inspeção ${remota.numero} neste aparelho: continue de onde parou."
                // Runs only after the local copy exists, with its local id.
                aoAbrir(localId)
            } catch (e: Exception) {
                erroContinuar = falha(e)
            } finally {
                continuando = false
            }
        }
    }

    /** Consulta no servidor o detalhe da Inspeção remota. */
    suspend fun detalheRemoto(inspecao: InspecaoRemota): Result<DetalheRemoto> =
        runCatching { repository.detalheNoServidor(inspecao) }.recoverCatching { throw IllegalStateException(falha(it)) }

    /** Consulta no servidor quem tem acesso à Inspeção. */
    suspend fun acesso(inspecaoId: String): Result<AcessoInspecao> =
        runCatching { repository.acesso(inspecaoId) }.recoverCatching { throw IllegalStateException(falha(it)) }

    /** Altera no servidor o acesso de uma pessoa à Inspeção. */
    suspend fun alterarAcesso(inspecaoId: String, pessoaId: String, permitido: Boolean): Result<Unit> =
        runCatching { repository.alterarAcesso(inspecaoId, pessoaId, permitido) }.recoverCatching { throw IllegalStateException(falha(it)) }

    /** Prepara a revisão de uma Inspeção; ela só é aplicada em confirmarRevisao. */
    fun prepararRevisao(id: Long) {
        // ocupado is shared with executar and confirmarRevisao, so this call is ignored while any
        // of them is busy.
        if (ocupado) return
        viewModelScope.launch {
            ocupado = true
            try {
                // Nothing is applied yet; the screen asks for confirmation while this field is
                // non-null.
                revisaoParaConfirmar = repository.prepararRevisao(id)
            } catch (e: Exception) {
                mensagem = falha(e)
            } finally {
                ocupado = false
            }
        }
    }

    fun cancelarRevisao() {
        revisaoParaConfirmar = null
    }

    fun confirmarRevisao() {
        // A no-op when no revision is pending.
        val revisao = revisaoParaConfirmar ?: return
        if (ocupado) return
        viewModelScope.launch {
            ocupado = true
            try {
                repository.confirmarRevisao(revisao)
                revisaoParaConfirmar = null
                geracaoRevisao++
                mensagem = "Inspeção conferida. Revise as respostas e envie as alterações pendentes."
                // conferirEnvio launches its own coroutine, so ocupado is cleared without waiting
                // for the check.
                conferirEnvio(revisao.inspecaoId)
            } catch (e: Exception) {
                // The pending revision is dropped on failure as well, so the user has to prepare
                // it again.
                revisaoParaConfirmar = null
                mensagem = falha(e)
            } finally {
                ocupado = false
            }
        }
    }

    /** Baixa uma foto do servidor; devolve null se falhar. */
    suspend fun fotoRemota(caminho: String): ByteArray? = runCatching { repository.fotoNoServidor(caminho) }.getOrNull()

    /** Traduz a falha para uma frase de técnico; erro de transporte nunca aparece cru. */
    private fun falha(e: Throwable): String = when (e) {
        is ApiException -> {
            // Any ApiException passed through here with status 401 ends the session, so calling
            // falha has a side effect.
            if (e.status == 401) sessaoEncerrada = true
            e.message ?: "O Obrarel Ops recusou a consulta."
        }
        is IOException -> "Sem conexão: a consulta ao Obrarel Ops exige internet."
        else -> e.message ?: "Algo deu errado."
    }

    /** Envia os pendentes e confirma com o servidor se a Inspeção chegou; sem rede, deixa isso claro. */
    fun conferirEnvio(id: Long) {
        // Skips only a repeat for the same id that is still CONFERINDO. For example, with (5,
        // CONFERINDO) a call for 5 returns, while a call for 6 proceeds and overwrites the state.
        if (conferencia?.inspecaoId == id && conferencia?.estado == EstadoEnvio.CONFERINDO) return
        viewModelScope.launch {
            // Set before the work starts so the screen shows the checking state at once.
            conferencia = Conferencia(id, EstadoEnvio.CONFERINDO)
            conferencia = try {
                val envio = repository.enviarPendentes()
                when {
                    // When the send reports no connection, the server is not asked at all.
                    envio.semConexao -> Conferencia(id, EstadoEnvio.SEM_CONEXAO)
                    repository.conferirNoServidor(id) -> Conferencia(id, EstadoEnvio.CONFIRMADO)
                    else -> Conferencia(id, EstadoEnvio.NAO_CONFIRMADO, "Ainda não chegou ao Obrarel Ops.")
                }
            } catch (_: IOException) {
                // An IOException from either the send or the check counts as offline rather than
                // as an error text.
                Conferencia(id, EstadoEnvio.SEM_CONEXAO)
            } catch (e: Exception) {
                // Other failures go through falha, which can also end the session on a 401.
                Conferencia(id, EstadoEnvio.NAO_CONFIRMADO, falha(e))
            }
        }
    }

    /**
     * Plain pass-throughs to the repository; they keep no state here.
     */
    fun inspecao(id: Long) = repository.inspecao(id)
    fun grupo(id: Long) = repository.grupo(id)
    fun respostasDe(ids: List<Long>) = repository.respostasDe(ids)
    fun respostas(id: Long) = repository.respostas(id)
    fun fotos(id: Long) = repository.fotos(id)

    /** Guarda a foto no aparelho e, se deu certo, tenta enviar os pendentes em seguida. */
    fun adicionarFoto(id: Long, itemKey: String, origem: Uri, depois: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                repository.adicionarFoto(id, itemKey, origem)
            } catch (e: Exception) {
                mensagem = e.message ?: "Não foi possível guardar a foto."
                // return@launch skips the send below, but the finally block still runs depois
                // first, so depois runs on success and on failure.
                return@launch
            } finally {
                depois()
            }
            // A failed send is ignored; the photo stays stored on the device.
            runCatching { repository.enviarPendentes() }
        }
    }

    fun removerFoto(foto: FotoEntity) = executar {
        repository.removerFoto(foto)
        "Foto removida da inspeção."
    }

    /**
     * The owner is set first so that the catalog refresh and the sends below apply to this user.
     */
    fun aoEntrar(uid: String?) = executar {
        repository.definirDono(uid)
        // Se já houver um catálogo no aparelho, a falha de rede não deve bloquear o trabalho local.
        val temCatalogo = repository.catalogo.first() != null
        var aviso: String? = null
        try {
            // Only IOException is caught here; an ApiException or other error escapes to executar
            // and the send below is skipped.
            repository.atualizarCatalogo()
        } catch (e: IOException) {
            aviso = if (temCatalogo) {
                "Sem conexão: usando os checklists guardados no aparelho. O envio sai quando a internet voltar."
            } else {
                "Sem conexão: abra o app com internet uma vez para baixar os checklists."
            }
        }
        val envio = repository.enviarPendentes()
        // The offline warning wins. Otherwise the send message is shown only if something was sent
        // or failed; with enviadas=0 and comErro=0 the result is null, which clears mensagem.
        aviso ?: if (envio.enviadas > 0 || envio.comErro > 0) envio.mensagem else null
    }

    /** Atualiza os checklists e informa quantos vieram; não envia pendentes. */
    fun atualizarCatalogo() = executar {
        // The counts come from the catalog the refresh returns.
        val catalogo = repository.atualizarCatalogo()
        "Checklists atualizados: ${catalogo.checklists.size} checklist(s), ${catalogo.bens.size} bem(ns)."
    }

    /** Define o dono e atualiza o catálogo sem mexer no estado da tela. */
    suspend fun forcarAtualizacaoCatalogo(uid: String?) {
        // Exceptions reach the caller, because this does not go through executar.
        repository.definirDono(uid)
        repository.atualizarCatalogo()
    }

    fun enviarPendentes() = executar { repository.enviarPendentes().mensagem }

    fun criar(
        checklists: List<Checklist>,
        bem: Bem,
        equipamento: Equipamento?,
        numeroViagem: String,
        aoCriar: (Long) -> Unit,
        aoFalhar: () -> Unit = {},
    ) {
        viewModelScope.launch {
            // Only the first created id is handed to aoCriar.
            val id = runCatching { repository.criarInspecoes(checklists, bem, equipamento, numeroViagem).first() }
                .getOrElse { mensagem = falha(it); aoFalhar(); return@launch }
            aoCriar(id)
            // Tenta enviar já; uma falha aqui não desfaz a criação.
            runCatching { repository.enviarPendentes() }
        }
    }

    fun responder(
        id: Long,
        itemKey: String,
        resposta: String?,
        numero: String?,
        texto: String,
        observacao: String
    ) {
        viewModelScope.launch {
            try {
                repository.responder(id, itemKey, resposta, numero, texto, observacao)
            } catch (e: Exception) {
                // An IOException keeps its own message and bypasses falha, so it never sets
                // sessaoEncerrada.
                mensagem = if (e is IOException) {
                    e.message ?: "Sem conexão: confira a alteração guardada antes de reenviar."
                } else {
                    falha(e)
                }
            }
        }
    }

    /** Limpa o estado da tela e tira o dono dos dados locais. */
    fun aoSair() {
        // Only these four fields are reset; ocupado, conferencia and chamadoAberto keep their
        // values.
        mensagem = null
        remotas = null
        meuId = null
        sessaoEncerrada = false
        // The screen state is cleared at once, while the owner is cleared later in a coroutine.
        viewModelScope.launch { repository.definirDono(null) }
    }

    suspend fun rascunho(id: Long) = repository.rascunho(id)

    fun salvarRascunho(rascunho: RascunhoEntity?, inspecaoId: Long, aviso: String? = null) {
        viewModelScope.launch {
            // A null draft means the stored draft for inspecaoId is deleted.
            if (rascunho == null) {
                repository.apagarRascunho(inspecaoId)
            } else {
                repository.salvarRascunho(rascunho)
            }
            // The warning is shown only after the save or delete has finished.
            if (aviso != null) mensagem = aviso
        }
    }

    fun descartar(id: Long, depois: () -> Unit) {
        viewModelScope.launch {
            // depois runs only after the discard returns normally.
            repository.descartar(id)
            depois()
        }
    }

    fun concluir(ids: List<Long>, resumo: String, aoConcluir: () -> Unit) = executar {
        // The text returned becomes mensagem through executar, and aoConcluir runs inside that
        // coroutine.
        concluirInspecoes(ids, resumo, aoConcluir)
    }

    private suspend fun concluirInspecoes(
        ids: List<Long>,
        resumo: String,
        aoConcluir: () -> Unit,
    ): String {
        val avisos = mutableListOf<String>()
        var falha: Throwable? = null
        var falhaId = 0L
        // Stops at the first failure; earlier warnings are kept in the result
        for (id in ids) {
            // Each call yields a Result whose success value is an optional warning.
            val resultado = repository.concluir(id, resumo)
            if (resultado.isFailure) {
                falha = resultado.exceptionOrNull()
                falhaId = id
                break
            }
            resultado.getOrNull()?.let(avisos::add)
        }
        return if (falha == null) {
            // aoConcluir runs only when every id succeeded.
            aoConcluir()
            avisos.joinToString("\n")
        } else {
            // The title is looked up only for the id that failed.
            val titulo = repository.inspecao(falhaId).first()?.titulo
            val mensagem = falha.message ?: "Não foi possível concluir."
            // The title is prefixed only when several ids were sent. For example, with ids [1, 2],
            // id 2 failing with "X", a title of "T" and avisos ["a"], the result is "a\nT: X".
            val prefixo = if (ids.size > 1 && titulo != null) "$titulo: " else ""
            (avisos + "$prefixo$mensagem").joinToString("\n")
        }
    }

    fun abrirChamado(chamado: NovoChamado) = executar {
        // Returning null clears mensagem on success.
        chamadoAberto = repository.abrirChamado(chamado)
        null
    }

    fun novoChamado() {
        // Resets the state so a new ticket form can start.
        chamadoAberto = null
        mensagem = null
    }

    suspend fun diagnosticoDoAparelho(): String {
        // If the count fails it becomes null, and listOfNotNull drops that line.
        val pendentes = runCatching { repository.inspecoesComPendencia() }.getOrNull()
        return listOfNotNull(
            "App Inspeção 1.1.5 (7)",
            "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            "Aparelho: ${Build.MANUFACTURER} ${Build.MODEL}",
            pendentes?.let { "Inspeções com envio pendente neste aparelho: $it" }
        ).joinToString("\n")
    }

    /**
     * Roda o trabalho marcando ocupado e mostra na tela a mensagem devolvida ou a da falha;
     * um 401 do servidor encerra a sessão.
     */
    private fun executar(trabalho: suspend () -> String?) {
        // Unlike prepararRevisao, this launches without checking ocupado first.
        viewModelScope.launch {
            ocupado = true
            try {
                // A null result clears the message.
                mensagem = trabalho()
            } catch (e: ApiException) {
                if (e.status == 401) sessaoEncerrada = true
                // The 401 is handled here directly, without falha; a null message clears mensagem.
                mensagem = e.message
            } catch (_: IOException) {
                mensagem = "Sem conexão com o Obrarel Ops. Tente de novo quando houver internet."
            } catch (e: Exception) {
                mensagem = e.message ?: "Algo deu errado."
            } finally {
                // Runs on every outcome, so ocupado is cleared even after a failure.
                ocupado = false
            }
        }
    }

}
