/*
 * Keeps inspections, answers and photos in the local Room database and synchronizes them with the
 * remote server through `api`. The session owner sits in a MutableStateFlow. Every observed list
 * switches to that owner's rows through flatMapLatest, and every write calls donoAtual, which
 * throws a 401 ApiException while no owner is set, so definirDono must run first. Answer and photo
 * edits hold the `alteracoes` mutex and uploads hold `envio`; methods that need both take
 * `alteracoes` first. Any step that copies server state reads edit_revision before and after its
 * reads and raises inspection_conflict when the two values differ.
 */
package com.obrarel.techinspecao.data.repository

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.local.FotoProcessor
import com.obrarel.techinspecao.data.local.entity.CacheEntity
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.local.entity.RascunhoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.Filtro
import com.obrarel.techinspecao.data.remote.Servidor
import com.obrarel.techinspecao.data.remote.ServidorSupabase
import com.obrarel.techinspecao.domain.Bem
import com.obrarel.techinspecao.domain.Catalogo
import com.obrarel.techinspecao.domain.CatalogoParser
import com.obrarel.techinspecao.domain.Checklist
import com.obrarel.techinspecao.domain.DetalheRemoto
import com.obrarel.techinspecao.domain.Equipamento
import com.obrarel.techinspecao.domain.InspecaoRemota
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Upper bound on the voyage number's length. criarInspecoes trims the input and then keeps at most
 * this many characters, so a 50-character value is stored as its first 40.
 */
const val MAXIMO_NUMERO_VIAGEM = 40

/** Valor de texto do campo, ou null quando ausente, em branco ou igual a "null". */
internal fun JSONObject.textoOuNulo(campo: String): String? {
    // isNull is true both for an absent key and for JSON null, so those cases return before
    // optString is called.
    if (isNull(campo)) return null
    val texto = optString(campo)
    // Blank text and the literal text "null" also count as absent, so {"a":"  "} gives null and
    // {"a":"x"} gives "x".
    if (!texto.isBlank() && texto != "null") return texto
    return null
}

private data class MetaFoto(
    val key: String,
    val checklist: Int,
    val item: Int,
    val path: String,
    val nome: String,
    val tipo: String,
    val tamanho: Long,
    val sha: String,
    val largura: Int,
    val altura: Int
)

/**
 * By default the server client is built from the same context, so callers pass only the context
 * and the database.
 */
class InspecaoRepository(
    context: Context,
    internal val db: AppDatabase,
    internal val api: Servidor = ServidorSupabase(context),
) {
    /**
     * Only the application context is kept, so the repository never holds on to an Activity.
     */
    internal val context = context.applicationContext
    internal val dao = db.inspecaoDao()
    internal val cache = db.cacheDao()
    /**
     * Serializes work that talks to the server about uploads and deletions: enviarPendentes,
     * removerFoto, confirmarRevisao and concluir.
     */
    private val envio = Mutex()
    /**
     * Serializes local edits (responder, adicionarFoto) against the review and conclusion steps,
     * which hold it while they compare and replace local data.
     */
    private val alteracoes = Mutex()

    // Gancho executado antes de preparar uma foto.
    internal var antesDePrepararFoto: (() -> Unit)? = null

    // Catálogo do dono da sessão; sem sessão iniciada, emite null.
    private val dono = MutableStateFlow<String?>(null)
    /**
     * flatMapLatest drops the previous owner's cache observation as soon as `dono` changes, so a
     * catalog never leaks across sessions.
     */
    val catalogo: Flow<Catalogo?> = dono.flatMapLatest { uid ->
        if (uid == null) {
            flowOf(null)
        } else {
            // Converte cada entrada do cache em catálogo; entrada ausente ou JSON inválido emite null.
            cache.observar(chaveCatalogo(uid)).map { entrada ->
                entrada?.let { entidade ->
                    runCatching {
                        // The cache row's atualizadoEm is passed along, so the parsed catalog
                        // carries the time it was fetched, not the time it was read.
                        CatalogoParser.catalogo(JSONObject(entidade.json), entidade.atualizadoEm)
                    }.getOrNull()
                }
            }
        }
    }

    /** Associa as linhas locais sem dono ao usuário da sessão e define o dono atual. */
    suspend fun definirDono(uid: String?) {
        // Ownerless rows are reassigned before `dono` changes, so the new owner's flows start from
        // rows that already carry uid. A null uid only ends the session and leaves rows as they
        // are.
        if (uid != null) dao.assumirSemDono(uid)
        dono.value = uid
    }

    /**
     * Every write path and the catalog save call this. The no_session code with status 401 is the
     * one enviarPendentes rethrows instead of recording as a per-inspection failure.
     */
    private fun donoAtual(): String =
        dono.value
            ?: throw ApiException("Sessão não iniciada. Entre novamente.", "no_session", 401)

    /** Inspeções do usuário da sessão. */
    fun inspecoes(): Flow<List<InspecaoEntity>> = dono.flatMapLatest { uid ->
        if (uid == null) flowOf(emptyList()) else dao.listar(uid)
    }

    /** Ids com rascunho local. */
    fun comRascunho(): Flow<List<Long>> = dono.flatMapLatest { uid ->
        if (uid == null) flowOf(emptyList()) else dao.comRascunho(uid)
    }
    /**
     * Draft reads and writes run on the IO dispatcher but take no mutex, because drafts are not
     * sent to the server.
     */
    suspend fun rascunho(id: Long): RascunhoEntity? = withContext(Dispatchers.IO) { dao.rascunho(id) }
    suspend fun salvarRascunho(rascunho: RascunhoEntity) {
        withContext(Dispatchers.IO) {
            dao.salvarRascunho(rascunho)
        }
    }
    suspend fun apagarRascunho(id: Long) {
        withContext(Dispatchers.IO) {
            dao.apagarRascunho(id)
        }
    }

    /** Quantidade de inspeções do usuário. */
    fun totalInspecoes(): Flow<Int> = dono.flatMapLatest { uid ->
        if (uid == null) flowOf(0) else dao.contar(uid)
    }

    /** Quantidade de inspeções aguardando sincronização. */
    fun pendentes(): Flow<Int> = dono.flatMapLatest { uid ->
        if (uid == null) {
            flowOf(0)
        } else {
            dao.contarPendentes(uid)
        }
    }

    /** Uma inspeção pelo id. */
    fun inspecao(id: Long): Flow<InspecaoEntity?> = dao.observar(id)

    /** Respostas de uma inspeção. */
    fun respostas(inspecaoId: Long): Flow<List<RespostaEntity>> = dao.observarRespostas(inspecaoId)

    /** Fotos de uma inspeção. */
    fun fotos(inspecaoId: Long): Flow<List<FotoEntity>> = dao.observarFotos(inspecaoId)

    /**
     * Busca o catálogo publicado no servidor e o guarda no cache local.
     */
    suspend fun atualizarCatalogo(): Catalogo = withContext(Dispatchers.IO) {
        // Sem objeto na resposta do RPC, segue com um catálogo vazio.
        val catalog = api.rpc("inspection_catalog") as? JSONObject ?: JSONObject()
        // Only active templates are fetched, ordered by code.
        val templates = api.select(
            "inspection_templates",
            "id,code,name,scope,asset_class,active",
            listOf(Filtro("active", "eq", true)),
            "code",
        )
        // Only published template versions are fetched.
        val versions = api.select(
            "inspection_template_versions",
            "id,template_id,version,definition",
            listOf(Filtro("status", "eq", "published")),
        )
        // The three server results are stored under the keys catalog, templates and versions, the
        // same document the `catalogo` flow later parses from the cache.
        val json = JSONObject()
            .put("catalog", catalog)
            .put("templates", templates)
            .put("versions", versions)
        // One timestamp is used for both the cache row and the returned catalog, so the caller's
        // catalog and the one observers receive agree.
        val atualizadoEm = System.currentTimeMillis()
        // The cache key is per owner. Saving makes the `catalogo` flow emit the new catalog to its
        // observers.
        cache.salvar(CacheEntity(chaveCatalogo(donoAtual()), json.toString(), atualizadoEm))
        CatalogoParser.catalogo(json, atualizadoEm)
    }

    /** Cria uma única inspeção e devolve o seu id. */
    suspend fun criarInspecao(
        checklist: Checklist,
        bem: Bem,
        equipamento: Equipamento,
        numeroViagem: String,
    ): Long = criarInspecoes(listOf(checklist), bem, equipamento, numeroViagem).first()

    /** Cria as inspeções locais de cada checklist escolhido (um por template). */
    suspend fun criarInspecoes(
        checklists: List<Checklist>,
        bem: Bem,
        equipamento: Equipamento?,
        numeroViagem: String,
    ): List<Long> {
        // An empty list fails with IllegalArgumentException before anything is read or written.
        require(checklists.isNotEmpty()) { "Escolha ao menos um checklist." }
        val dono = donoAtual()
        // Inspections created together from several checklists share one random group id. A single
        // checklist leaves grupoId null.
        val grupo = if (checklists.size > 1) UUID.randomUUID().toString() else null
        // Surrounding spaces are removed before the length cap is applied.
        val viagem = numeroViagem.trim().take(MAXIMO_NUMERO_VIAGEM)
        return withContext(Dispatchers.IO) {
            val jaUsados = mutableSetOf<String>()
            // Set.add returns false for a templateId already seen, so only the first checklist of
            // each template is kept: templates A, B, A yield two inspections, A and B.
            val entidades = checklists.filter { jaUsados.add(it.templateId) }.map { c ->
                InspecaoEntity(
                    clientId = UUID.randomUUID().toString(),
                    donoUid = dono,
                    serverRevision = null,
                    templateId = c.templateId,
                    versionId = c.versionId,
                    checklistNome = c.nome,
                    bemId = bem.id,
                    bemNome = bem.nome,
                    equipamentoId = equipamento?.id,
                    equipamentoNome = equipamento?.let { "${it.tag} · ${it.nome}" },
                    titulo = c.nome,
                    numeroViagem = viagem,
                    definicaoJson = c.definicaoJson,
                    grupoId = grupo,
                )
            }
            // The ids returned by the insert are the method's result.
            dao.inserirTodas(entidades)
        }
    }

    fun grupo(id: Long): Flow<List<InspecaoEntity>> {
        return dao.observarGrupo(id)
    }
    fun respostasDe(ids: List<Long>): Flow<List<RespostaEntity>> = dao.observarRespostasDe(ids)

    /**
     * Saves or replaces one answer under `alteracoes`, so it cannot interleave with a review being
     * applied or an inspection being concluded.
     */
    suspend fun responder(
        inspecaoId: Long,
        itemKey: String,
        resposta: String?,
        numero: String?,
        texto: String,
        observacao: String,
    ): Unit = alteracoes.withLock {
        withContext(Dispatchers.IO) {
            // Throws 404 for an unknown id and 403 when the inspection is not the session owner's
            // or is no longer "aberta".
            verificarLocal(inspecaoId)
            // The answer is stored with pendente = true and the current instant in ISO-8601, and
            // enviarRespostas picks it up on the next sync.
            dao.salvarResposta(
                RespostaEntity(
                    inspecaoId = inspecaoId,
                    itemKey = itemKey,
                    resposta = resposta,
                    numero = numero,
                    texto = texto,
                    observacao = observacao,
                    respondidaEm = Instant.now().toString(),
                    pendente = true,
                )
            )
        }
    }

    /**
     * Common precondition for local edits: the row must exist, belong to the session owner and
     * have situacao "aberta". The row is returned so callers avoid a second read.
     */
    private suspend fun verificarLocal(inspecaoId: Long): InspecaoEntity {
        val inspecao = dao.obter(inspecaoId)
            ?: throw ApiException("Inspeção não encontrada.", null, status = 404)
        if (inspecao.donoUid != donoAtual() || inspecao.situacao != "aberta") {
            throw ApiException("Esta inspeção não está disponível para edição.", null, status = 403)
        }
        return inspecao
    }

    /** Para inspeção já enviada, confirma que o usuário ainda tem acesso de edição. */
    @Throws(ApiException::class)
    private suspend fun verificarEdicao(inspecaoId: Long) {
        val local = verificarLocal(inspecaoId)
        // An inspection never sent has no server access rules to check, so it returns here.
        val serverId = local.serverId ?: return
        // acesso reports podeEditar = true when the server cannot be reached, so this check only
        // blocks when the server actually denies editing.
        if (!acesso(serverId).podeEditar) {
            throw ApiException("Você não tem acesso para editar esta inspeção.", null, status = 403)
        }
    }

    /**
     * Returns the id of the new photo row. The photo is prepared (copied and hashed by
     * FotoProcessor) inside the `alteracoes` lock on the IO dispatcher.
     */
    suspend fun adicionarFoto(inspecaoId: Long, itemKey: String, origem: Uri): Long = alteracoes.withLock {
        withContext(Dispatchers.IO) {
            verificarLocal(inspecaoId)
            antesDePrepararFoto?.invoke()
            val foto = FotoProcessor.preparar(context, origem, itemKey)
            dao.inserirFoto(FotoEntity(inspecaoId = inspecaoId, itemKey = itemKey, arquivo = foto.arquivo.absolutePath, nome = foto.nome, tamanho = foto.tamanho, sha256 = foto.sha256))
        }
    }

    /**
     * Runs under `envio` so that a removal never overlaps an upload of the same inspection's
     * photos.
     */
    suspend fun removerFoto(foto: FotoEntity) = envio.withLock {
        withContext(Dispatchers.IO) {
            val inspecao = dao.obter(foto.inspecaoId) ?: throw IllegalStateException("Inspeção não encontrada.")
            if (inspecao.situacao != "aberta") throw IllegalStateException("As fotos só podem ser retiradas enquanto a inspeção estiver em andamento.")
            verificarLocal(foto.inspecaoId)
            // The photo is re-read from the database. If it has already been removed, the call
            // ends quietly.
            val local = dao.fotos(foto.inspecaoId).find { it.id == foto.id } ?: return@withContext
            if (!local.enviada) {
                // A photo never uploaded only needs local cleanup. The file is deleted only when
                // the row was actually removed.
                if (dao.removerFotoNaoEnviada(local.id) > 0) File(local.arquivo).delete()
                return@withContext
            }

            val serverId = inspecao.serverId ?: throw IllegalStateException("A inspeção ainda não foi enviada ao Portal Exemplo.")
            // Resolves the server file id and storage path, from the row if already known or else
            // by matching the server's file list.
            val (fileId, storagePath) = localizarFotoServidor(local, serverId)
            if (storagePath.isBlank()) throw IllegalStateException("O servidor não informou o caminho da foto removida.")
            // The resolved id and path are saved before the remote call, so a retry after a
            // failure finds both on the row and skips the lookup.
            dao.marcarFotoEnviada(local.id, fileId, storagePath)
            try {
                // The server reports P0002 when the file is already gone, so that case counts as
                // removed and the local cleanup still runs.
                api.rpc("remove_inspection_file", JSONObject().put("p_file_id", fileId))
            } catch (exception: ApiException) {
                // P0002: the file no longer exists on the server
                if (exception.code != "P0002") throw exception
            }
            // The local row and the file are removed only after the server removal has succeeded
            // or the file was already absent.
            dao.removerFoto(local.id)
            File(local.arquivo).delete()
        }
    }

    /**
     * Photo paths are collected before the discard. The files are deleted only when the inspection
     * row no longer exists afterwards, so rows the DAO keeps also keep their files.
     */
    suspend fun descartar(id: Long) = withContext(Dispatchers.IO) {
        val fotos = dao.fotos(id)
        dao.descartarNaoEnviada(id)
        if (dao.obter(id) == null) fotos.forEach { File(it.arquivo).delete() }
    }

    /**
     * Envia todas as inspeções abertas deste dono.
     */
    suspend fun enviarPendentes(): ResumoEnvio = envio.withLock {
        withContext(Dispatchers.IO) {
            var enviados = 0
            var falhas = 0
            // enviar returns false when nothing needed sending, so only inspections that actually
            // changed increment `enviados`.
            for (inicial in dao.abertas(donoAtual())) {
                try { if (enviar(inicial)) enviados++ }
                catch (e: ApiException) {
                    // A 401 means the session is invalid for all inspections, so the whole run
                    // aborts instead of marking each one as failed.
                    if (e.status == 401) throw e
                    // On a conflict the saved revision is cleared. With serverRevision null,
                    // enviarFotos refuses to upload and answers go out with a null p_revision
                    // until the revision is set again.
                    if (e.code == "inspection_conflict") dao.definirRevisao(inicial.id, null)
                    // The message is stored on the inspection. enviar clears it again after a
                    // later run in which every step completes.
                    dao.definirErro(inicial.id, e.message)
                    falhas++
                } catch (e: IOException) {
                    // Falha de rede: interrompe o envio e informa a pausa.
                    return@withContext ResumoEnvio(enviados, falhas, true)
                }
            }
            ResumoEnvio(enviados, falhas, false)
        }
    }

    /**
     * Returns the server file id and the storage path of an already uploaded photo.
     */
    private fun localizarFotoServidor(
        foto: FotoEntity,
        inspectionId: String
    ): Pair<String, String> {
        val idConhecido = foto.idServidor.takeIf { !it.isNullOrBlank() }
        val pathConhecido = foto.caminhoServidor.takeIf { !it.isNullOrBlank() }
        // When both values are already on the row, no request is made.
        if (idConhecido != null && pathConhecido != null) return idConhecido to pathConhecido
        val remotos = api.select(
            "inspection_files",
            "id,item_key,path,sha256",
            listOf(Filtro("inspection_id", "eq", inspectionId))
        )
        // Matches the photo by item key and by a case-insensitive SHA-256 comparison, and also by
        // id when the id is known. No match fails with IllegalStateException.
        val remoto = (0 until remotos.length())
            .asSequence()
            .map { remotos.getJSONObject(it) }
            .firstOrNull {
                (idConhecido == null || it.optString("id") == idConhecido) &&
                    it.optString("sha256").equals(foto.sha256, ignoreCase = true) &&
                    it.optString("item_key") == foto.itemKey
            } ?: error("Não foi possível localizar a foto enviada nesta inspeção.")
        // Known values win over the server row, so only the missing half is filled in from the
        // match.
        return (idConhecido ?: remoto.optString("id")) to (pathConhecido ?: remoto.optString("path"))
    }

    /**
     * Returns false without any request when the local row is missing or was never sent. Otherwise
     * it returns whether the server still has a row with that id; network errors propagate.
     */
    suspend fun conferirNoServidor(id: Long): Boolean = withContext(Dispatchers.IO) {
        val serverId = dao.obter(id)?.serverId ?: return@withContext false
        api.select("inspections", "id", listOf(Filtro("id", "eq", serverId))).length() > 0
    }

    // —— Levantamentos do aparelho ——

    suspend fun inspecoesComPendencia(): Int = dao.contarPendentes(donoAtual()).first()

    // —— Levantamentos do servidor ——

    /** Inspeções do servidor, mais recentes primeiro, com os nomes tirados do catálogo. */
    suspend fun inspecoesNoServidor(): List<InspecaoRemota> = withContext(Dispatchers.IO) {
        // Fetches at most LIMITE_CONSULTA rows, ordered by started_at with the descending flag
        // set, so the newest come first.
        val linhas = api.select(
            "inspections",
            "id,number,title,voyage_number,status,result,score,stop_work,vessel_id,asset_id,template_version_id,started_at,completed_at,closed_at,summary,template_id,started_by,client_id",
            emptyList(),
            "started_at",
            true,
            LIMITE_CONSULTA
        )
        // Names come from the cached catalog of the current owner. A null catalog gives empty
        // maps, so every row falls back to the generic labels.
        val atual = catalogo.first()
        val bens = atual?.bens?.associateBy { it.id }.orEmpty()
        val equipamentos = atual?.equipamentos?.associateBy { it.id }.orEmpty()
        (0 until linhas.length()).map { indice ->
            val json = linhas.getJSONObject(indice)
            InspecaoRemota(
                json.getString("id"),
                json.optString("number"),
                json.optString("title"),
                json.optString("voyage_number").takeUnless { it == "null" }.orEmpty(),
                json.optString("status"),
                json.textoOuNulo("result"),
                if (json.isNull("score")) null else json.optDouble("score"),
                json.optBoolean("stop_work"),
                bens[json.optString("vessel_id")]?.nome ?: "Bem fora do seu cadastro",
                json.textoOuNulo("asset_id")?.let { id ->
                    equipamentos[id]?.let { "${it.nome} (${it.tag})" } ?: "Equipamento"
                },
                json.textoOuNulo("started_at"),
                json.textoOuNulo("completed_at"),
                json.textoOuNulo("closed_at"),
                json.textoOuNulo("template_version_id"),
                json.textoOuNulo("summary").orEmpty(),
                null,
                json.optString("template_id"),
                json.optString("vessel_id"),
                json.textoOuNulo("asset_id"),
                json.textoOuNulo("started_by"),
                json.textoOuNulo("client_id")
            )
        }
    }

    /**
     * Delegates the whole lookup to InspecaoDetalheNoServidor, which receives this repository, on
     * the IO dispatcher.
     */
    suspend fun detalheNoServidor(inspecao: InspecaoRemota): DetalheRemoto =
        withContext(Dispatchers.IO) {
            InspecaoDetalheNoServidor(inspecao, this@InspecaoRepository)()
        }

    suspend fun meuUsuarioId(): String? = withContext(Dispatchers.IO) {
        api.usuarioId()
    }

    // —— Acesso à inspeção concedido por uma pessoa ——

    /**
     * O que a pessoa conectada pode fazer numa inspeção: se pode editar,
     * se pode conceder o acesso a outras pessoas e quem pode recebê-lo.
     * Sem conexão com o servidor, permite editar e usa os demais valores padrão.
     */
    suspend fun acesso(inspecaoId: String): AcessoInspecao = withContext(Dispatchers.IO) {
        // Only IOException is treated as offline. An ApiException from the RPC propagates to the
        // caller.
        val resposta = try {
            api.rpc(
                "inspection_access_options",
                JSONObject().put("p_inspection_id", inspecaoId)
            ) as? JSONObject
        } catch (_: IOException) {
            // Offline, editing is allowed and the other fields keep their defaults, so local work
            // is never blocked by a lost connection.
            return@withContext AcessoInspecao(podeEditar = true)
        } ?: throw ApiException("O servidor não informou o acesso à inspeção.", "invalid_response", 502)
        // A reply without a people array is rejected with 502. Missing can_edit or can_manage read
        // as false through optBoolean.
        val pessoas = resposta.optJSONArray("people")
            ?: throw ApiException("O servidor não informou as pessoas autorizadas.", "invalid_response", 502)
        AcessoInspecao(
            podeEditar = resposta.optBoolean("can_edit"),
            podeGerenciar = resposta.optBoolean("can_manage"),
            pessoas = buildList {
                for (indice in 0 until pessoas.length()) {
                    // Each person must carry user_id, name, granted and eligible. A missing field
                    // makes the getter throw JSONException.
                    val pessoa = pessoas.getJSONObject(indice)
                    add(
                        PessoaAcesso(
                            id = pessoa.getString("user_id"),
                            nome = pessoa.getString("name"),
                            autorizada = pessoa.getBoolean("granted"),
                            elegivel = pessoa.getBoolean("eligible")
                        )
                    )
                }
            }
        )
    }

    /**
     * Sends the grant or revoke and ignores the RPC result. Any error propagates.
     */
    suspend fun alterarAcesso(inspecaoId: String, pessoaId: String, permitido: Boolean) {
        withContext(Dispatchers.IO) {
            api.rpc(
                "set_inspection_access",
                JSONObject()
                    .put("p_inspection_id", inspecaoId)
                    .put("p_user_id", pessoaId)
                    .put("p_allowed", permitido)
            )
        }
    }

    /** Baixa respostas + fotos da versão do servidor para conferência. */
    suspend fun prepararRevisao(id: Long): RevisaoInspecao = withContext(Dispatchers.IO) {
        // Throws 404 or 403 before any download when the inspection is not editable by the session
        // owner.
        verificarEdicao(id)

        val inspecao = dao.obter(id)
            ?: throw IllegalStateException("Inspeção não encontrada.")
        val serverId = inspecao.serverId
            ?: throw IllegalStateException("A inspeção ainda não foi enviada.")
        val porId = listOf(Filtro("id", "eq", serverId))

        val linhaRevisao = api.select("inspections", "edit_revision", porId)
            .optJSONObject(0)
        // -1 marks "no revision read", either because no row came back or because the field is
        // missing, and the check below always rejects it.
        val revisao = linhaRevisao?.optLong("edit_revision", -1L) ?: -1L

        val porInspecao = listOf(Filtro("inspection_id", "eq", serverId))
        val linhasRespostas = api
            .select(
                table = "inspection_responses",
                columns = "item_key,answer,number_value,text_value,note,answered_at",
                filters = porInspecao,
            )
        val linhasFotos = api
            .select(
                table = "inspection_files",
                columns = "id,item_key,path,name,sha256,size_bytes,content_type",
                filters = porInspecao,
                orderBy = "created_at",
            )
        val respostas = (0 until linhasRespostas.length()).map { indice ->
            val linha = linhasRespostas.getJSONObject(indice)
            // Server rows come in with pendente = false. A missing answered_at falls back to the
            // current instant, and null text or note becomes an empty string.
            RespostaEntity(
                inspecaoId = id,
                itemKey = linha.getString("item_key"),
                resposta = linha.textoOuNulo("answer"),
                numero = linha.textoOuNulo("number_value"),
                texto = linha.textoOuNulo("text_value").orEmpty(),
                observacao = linha.textoOuNulo("note").orEmpty(),
                respondidaEm = linha.textoOuNulo("answered_at") ?: Instant.now().toString(),
                pendente = false,
            )
        }
        val fotos = (0 until linhasFotos.length()).map { indice ->
            val linha = linhasFotos.getJSONObject(indice)
            FotoConferida(
                id = linha.getString("id"),
                itemKey = linha.textoOuNulo("item_key"),
                caminho = linha.getString("path"),
                nome = linha.getString("name"),
                tipo = linha.optString("content_type").ifBlank { "image/jpeg" },
                sha256 = linha.getString("sha256"),
            )
        }

        // Snapshots of the local answers and photos are kept in the result, and confirmarRevisao
        // compares them with the database before applying anything.
        val local = dao.observarRespostas(id).first()
        val fotosLocais = dao.fotos(id)

        // Revalida depois de todas as leituras: se a revisão no servidor mudou,
        // a conferência é abortada com conflito.
        val revisaoAtual = api.select("inspections", "edit_revision", porId)
            .optJSONObject(0)
            ?.optLong("edit_revision", -1L)
        // Example: a first read of 7 and a re-read of 8 abort with 409. A first read of -1, or a
        // second read that returns no row, also aborts.
        if (revisao < 0L || revisaoAtual == null || revisao != revisaoAtual) {
            throw ApiException(
                message = "A inspeção mudou durante a conferência. Tente novamente.",
                code = "inspection_conflict",
                status = 409,
            )
        }

        // revisao takes the server revision read at the start, and only after it
        // matched the re-read.
        RevisaoInspecao(
            inspecaoId = id,
            revisao = revisao,
            locais = local,
            servidor = respostas,
            fotosLocais = fotosLocais,
            fotosServidor = fotos,
        )
    }

    // Checks that neither the local data nor the server revision changed since the review,
    // downloads the server photos not yet stored locally and saves everything in one transaction.
    suspend fun confirmarRevisao(revisao: RevisaoInspecao) {
        // Takes `alteracoes` then `envio`, the same order concluir uses, so the two methods cannot
        // each wait on the lock the other holds.
        alteracoes.withLock {
            envio.withLock {
            withContext(Dispatchers.IO) {
                verificarEdicao(revisao.inspecaoId)
                val inspecao = dao.obter(revisao.inspecaoId)
                    ?: throw IllegalStateException("Inspeção não encontrada.")
                val serverId = inspecao.serverId
                    ?: throw IllegalStateException("A inspeção ainda não foi enviada.")
                // Compared as sets, so only content matters, not row order. Any answer added,
                // edited or removed since prepararRevisao leads to a 409.
                val locaisAgora = dao.observarRespostas(inspecao.id).first().toSet()
                if (locaisAgora != revisao.locais.toSet()) {
                    throw ApiException(
                        "As alterações locais mudaram. Confira novamente.",
                        "inspection_conflict",
                        409,
                    )
                }
                val fotosLocaisAgora = dao.fotos(inspecao.id)
                // The same check for photos: any photo added, removed or marked sent since the
                // review aborts with 409.
                if (fotosLocaisAgora.toSet() != revisao.fotosLocais.toSet()) {
                    throw ApiException(
                        "As alterações locais mudaram. Confira novamente.",
                        "inspection_conflict",
                        409,
                    )
                }
                // Pairs each uploaded local photo with a server file. When the local row has
                // idServidor, only that id counts; otherwise item key and case-insensitive SHA-256
                // must both match. Uploaded photos without a match are left out.
                val enviadas = revisao.fotosLocais
                    .filter { it.enviada }
                    .mapNotNull { local ->
                        revisao.fotosServidor.firstOrNull { remota ->
                            local.idServidor?.equals(remota.id) ?: (
                                local.itemKey == remota.itemKey &&
                                    local.sha256.equals(remota.sha256, ignoreCase = true)
                                )
                        }?.let { local to it }
                    }
                val pareadas = enviadas.map { it.second.id }.toSet()
                // Server files that no local photo matched and that have an item key are
                // downloaded. Files without an item key are skipped.
                val novas = revisao.fotosServidor
                    .filter { remota -> remota.itemKey != null && remota.id !in pareadas }
                    .map { remota -> remota to api.lerArquivo(remota.caminho) }
                val edicao = api.select(
                    "inspections",
                    "edit_revision",
                    listOf(Filtro("id", "eq", serverId)),
                ).optJSONObject(0)
                // The revision is checked again after the downloads. A missing row reads as null
                // and fails the comparison, so it also gives 409.
                if (edicao?.optLong("edit_revision", -1L) != revisao.revisao) {
                    throw ApiException(
                        "A inspeção mudou novamente. Confira antes de reenviar.",
                        "inspection_conflict",
                        409,
                    )
                }

                val dir = File(context.filesDir, "fotos").apply { mkdirs() }
                val arquivosNovos = mutableListOf<File>()
                try {
                    val fotos = novas.map { (remota, bytes) ->
                        val extensao = if (remota.tipo == "image/png") "png" else "jpg"
                        val arquivo = File(dir, "${UUID.randomUUID()}.$extensao")
                        // The file is listed before it is written, so a partly written file is
                        // also deleted if the write fails.
                        arquivosNovos.add(arquivo)
                        arquivo.writeBytes(bytes)
                        FotoEntity(
                            inspecaoId = inspecao.id,
                            itemKey = requireNotNull(remota.itemKey),
                            arquivo = arquivo.absolutePath,
                            nome = remota.nome,
                            tipo = remota.tipo,
                            tamanho = arquivo.length(),
                            sha256 = remota.sha256,
                            enviada = true,
                            idServidor = remota.id,
                            caminhoServidor = remota.caminho,
                        )
                    }
                    // All local changes from the review are applied in one Room transaction, so a
                    // failure leaves the previous local state intact.
                    db.withTransaction {
                        aplicarRevisao(revisao, inspecao, enviadas, fotos)
                    }
                } catch (t: Throwable) {
                    // Downloaded files are not kept when saving fails.
                    arquivosNovos.forEach { it.delete() }
                    // Any throwable, cancellation included, first deletes every downloaded file
                    // and is then rethrown unchanged.
                    throw t
                }
            }
            }
        }
    }

    /**
     * Traz uma inspeção em andamento do Ops para este aparelho, junto com todas as suas
     * fotos (baixadas do servidor), e devolve o id local. Só continua quem tem permissão
     * de edição. A revisão de edição é conferida de novo depois da leitura: se mudou no
     * meio do carregamento, dá conflito.
     */
    suspend fun continuarNoAparelho(remota: InspecaoRemota): Long = withContext(Dispatchers.IO) {
        // Returns the local id of the imported inspection, or of the existing import.
        val dono = donoAtual()
        val linha = api.select(
            "inspections",
            columns = "status,started_by,edit_revision",
            filters = listOf(Filtro("id", "eq", remota.id)),
        ).optJSONObject(0)
            ?: throw ApiException("Inspeção não encontrada no Obrarel Ops.", null, 404)
        // Only inspections whose server status is in_progress can be continued. Any other status
        // gives 409.
        if (linha.optString("status") != "in_progress") {
            throw ApiException(
                "Esta inspeção não está mais em andamento: só dá para consultar.", null, 409,
            )
        }
        if (!acesso(remota.id).podeEditar) {
            throw ApiException(
                "Peça acesso a quem começou a inspeção ou a um administrador.", null, 403,
            )
        }
        // If this owner already has a local copy of this server id, it is reused and nothing is
        // downloaded. The status and access checks above still apply.
        dao.porServerId(remota.id, dono)?.let { return@withContext it.id }

        // A missing version id becomes an empty filter value. No row then comes back, which gives
        // the 403 below.
        val versaoId = remota.versaoId ?: ""
        val definicao = api.select(
            "inspection_template_versions", "definition", listOf(Filtro("id", "eq", versaoId)),
        ).optJSONObject(0)?.optJSONObject("definition")
            ?: throw ApiException(
                "O checklist desta inspeção não está disponível para você.", null, 403,
            )
        val filtroInspecao = listOf(Filtro("inspection_id", "eq", remota.id))
        val respostas = api.select(
            "inspection_responses", "item_key,answer,number_value,text_value,note,answered_at",
            filtroInspecao,
        )
        val arquivos = api.select(
            "inspection_files", "id,item_key,path,name,sha256,size_bytes,content_type",
            filtroInspecao, orderBy = "created_at",
        )
        // The revision comes from the first select, which also supplied the status, so the
        // comparison covers every read made in between.
        val revisao = linha.optLong("edit_revision", -1)
        val confirmacao = api.select(
            "inspections", "edit_revision", listOf(Filtro("id", "eq", remota.id)),
        ).optJSONObject(0)
        // A negative revision, a missing row on the re-read or a different value all give 409
        // before any photo is downloaded.
        if (revisao < 0 || confirmacao == null || confirmacao.optLong("edit_revision", -1) != revisao) {
            throw ApiException(
                "A inspeção mudou enquanto era carregada. Tente novamente.",
                "inspection_conflict",
                409,
            )
        }

        // Baixa as fotos e lê o catálogo antes da transação de gravação.
        val pastaFotos = File(context.filesDir, "fotos").apply { mkdirs() }
        val registros = mutableListOf<FotoEntity>()
        for (i in 0 until arquivos.length()) {
            val arquivoRemoto = arquivos.getJSONObject(i)
            // Files without an item key are skipped because each local photo must belong to an
            // item.
            val itemKey = arquivoRemoto.textoOuNulo("item_key") ?: continue
            val mime = arquivoRemoto.optString("content_type").ifBlank { "image/jpeg" }
            val ext = if (mime == "image/png") "png" else "jpg"
            val destino = File(pastaFotos, "${UUID.randomUUID()}.$ext")
            // The photo is downloaded and written before the transaction, so no network call runs
            // while the database is locked.
            destino.writeBytes(api.lerArquivo(arquivoRemoto.optString("path")))
            // inspecaoId 0 is a placeholder, replaced with the generated local id when inserted.
            // enviada is true because the file already exists on the server.
            registros += FotoEntity(
                inspecaoId = 0L,
                itemKey = itemKey,
                arquivo = destino.absolutePath,
                nome = arquivoRemoto.optString("name"),
                tipo = mime,
                tamanho = destino.length(),
                sha256 = arquivoRemoto.optString("sha256"),
                enviada = true,
                idServidor = arquivoRemoto.optString("id"),
                caminhoServidor = arquivoRemoto.optString("path"),
            )
        }
        // The catalog is read before the transaction for the same reason.
        val catalogoVigente = catalogo.first()

        db.withTransaction {
            // InspecaoContinuarNoAparelho performs the inserts, and its result becomes this
            // method's result, the new local id.
            InspecaoContinuarNoAparelho(this@InspecaoRepository, dono, remota, revisao, catalogoVigente, definicao, respostas, registros)()
        }
    }

    /**
     * Baixa do servidor o conteúdo do arquivo em [caminho].
     */
    suspend fun fotoNoServidor(caminho: String): ByteArray =
        withContext(Dispatchers.IO) { api.lerArquivo(caminho) }

    // ── Conclusão ────────────────────────────────────────────────────────────────────────────

    // Envia o que estiver pendente, confere que nada ficou sem enviar e conclui no servidor,
    // com os bloqueios de alterações e de envio segurados.
    suspend fun concluir(id: Long, resumo: String): Result<String> = runCatching {
        // Holds both locks for the whole conclusion, in the same order as confirmarRevisao, so no
        // edit or upload can slip in between the last send and the completion.
        alteracoes.withLock { envio.withLock { withContext(Dispatchers.IO) {
        val inicial = dao.obter(id) ?: error("Inspeção não encontrada.")
        // Sends whatever is pending first. The boolean result is ignored, but any exception it
        // throws goes to recoverCatching.
        enviar(inicial)
        // If answers or photos are still pending after the send, for example ones left pending by
        // a conflict, the conclusion stops here.
        if (dao.respostasPendentes(id).isNotEmpty() || dao.fotosPendentes(id).isNotEmpty()) {
            error("Ainda há respostas ou fotos sem enviar. Tente de novo.")
        }
        // Relê a inspeção para usar a revisão salva depois do envio.
        val entity = dao.obter(id) ?: error("Inspeção não encontrada.")
        // A reply that is not an object is treated as empty, giving an empty result and no score
        // in the message.
        val r = (api.rpc("complete_inspection_checked", JSONObject()
            .put("p_inspection_id", entity.serverId)
            .put("p_revision", entity.serverRevision ?: JSONObject.NULL)
            .put("p_payload", JSONObject()
                .put("summary", resumo.trim())
                .put("declaration", DECLARACAO),
            ),
        ) as? JSONObject ?: JSONObject())
        val resultado = r.optString("result")
        dao.marcarConcluida(id, resultado)
        // Após a conclusão, o rascunho é apagado do aparelho.
        dao.apagarRascunho(id)
        // Example: number 12, result approved, score 87.5 and 2 nonconformities give "Inspeção 12
        // concluída: aprovada, pontuação 87,5%, 2 não conformidade(s) aberta(s) para tratamento."
        // Unknown result codes are shown as they came.
        val partes = mutableListOf("Inspeção ${entity.numero.orEmpty()} concluída: ${RESULTADOS[resultado] ?: resultado}")
        // The score is formatted in the pt-BR locale, so the decimal separator is a comma.
        if (!r.isNull("score")) partes += "pontuação ${"%.1f".format(Locale("pt", "BR"), r.optDouble("score"))}%"
        val ncs = r.optInt("nonconformities")
        if (ncs > 0) partes += "$ncs não conformidade(s) aberta(s) para tratamento"
        partes.joinToString(", ") + "."
        } } }
    }.recoverCatching { erro ->
        // Revisão desatualizada: esquece a revisão salva.
        if (erro is ApiException && (erro.code == "P1001" || erro.code == "inspection_conflict")) {
            // A P1001 or inspection_conflict error means the saved revision is out of date, so it
            // is cleared before the failure is returned.
            dao.definirRevisao(id, null)
        }
        // Every failure becomes IllegalStateException inside the Result. A network error gets a
        // fixed message; other errors keep their own message.
        throw (if (erro is IOException)
            IllegalStateException("Sem conexão: para concluir e assinar, o celular precisa de internet.")
        else IllegalStateException(erro.message ?: "Não foi possível concluir."))
    }

    // ---- Upload -------------------------------------------------------------------------

    /**
     * Envia uma inspeção: cria no servidor quando preciso, manda as respostas e as fotos.
     * Retorna true se algo foi enviado ou se a inspeção deixou de existir localmente.
     */
    private suspend fun enviar(inicial: InspecaoEntity): Boolean {
        // Holds the freshest local row. It is re-read after each step because those steps change
        // serverId, the revision and the batch id.
        var inspecao = inicial
        var enviou = false

        // 1) Cria a inspeção no servidor (uma vez só — depois fica o serverId).
        if (inspecao.serverId == null) {
            val p = JSONObject()
                .put("p_template_id", inspecao.templateId)
                .put("p_vessel_id", inspecao.bemId)
                .put("p_asset_id", inspecao.equipamentoId ?: JSONObject.NULL)
                .put("p_client_id", inspecao.clientId)
                .put("p_title", inspecao.titulo)
            // An empty voyage number is left out of the parameters instead of being sent as blank.
            if (inspecao.numeroViagem.isNotBlank()) p.put("p_voyage_number", inspecao.numeroViagem)

            // The RPC must return the new id as a string. Any other reply is turned into a 500
            // ApiException.
            val serverId = (api.rpc("start_inspection", p) as? String)
                ?: throw ApiException("O servidor não devolveu a inspeção.", null, 500)

            // Busca o número e a revisão de edição da inspeção criada.
            val remota = api.select(
                "inspections",
                "number,edit_revision",
                listOf(Filtro("id", "eq", serverId)),
            ).optJSONObject(0)

            // The server id, the number and the revision are saved together. A revision of -1, or
            // no row at all, leaves the stored revision unchanged.
            db.withTransaction {
                dao.marcarIniciada(inspecao.id, serverId, remota?.optString("number"))
                val revisao = remota?.optLong("edit_revision", -1L) ?: -1L
                if (revisao >= 0) dao.definirRevisao(inspecao.id, revisao)
            }
            // A row deleted in the meantime counts as handled, and true is returned.
            inspecao = dao.obter(inspecao.id) ?: return true
            enviou = true
        }

        // 2) Respostas e, por fim, as fotos.
        if (enviarRespostas(inspecao)) enviou = true
        // Re-read because enviarRespostas updates the revision and clears the batch id.
        inspecao = dao.obter(inspecao.id) ?: return true
        if (enviarFotos(inspecao)) enviou = true
        // Limpa o erro registrado da inspeção.
        dao.definirErro(inspecao.id, null)
        return enviou
    }

    /**
     * Envia as respostas pendentes de uma inspeção.
     * Respostas já enviadas não voltam a sair. Conflito de edição (409) NÃO é
     * reenviado: as respostas em conflito continuam pendentes.
     */
    private suspend fun enviarRespostas(inicial: InspecaoEntity): Boolean {
        var inspecaoAtual = inicial
        var alterouEstado = false
        // At most two rounds. The second one resends answers left pending after a duplicate reply,
        // or answers saved meanwhile. An empty queue returns at once.
        repeat(2) {
            val pend = dao.respostasPendentes(inspecaoAtual.id)
            if (pend.isEmpty()) return alterouEstado
            // O mesmo lote_id é reusado no reenvio de uma tentativa perdida.
            val lote = inspecaoAtual.loteId ?: UUID.randomUUID().toString().also {
                dao.definirLote(inspecaoAtual.id, it)
            }
            val payload = JSONArray(pend.map {
                JSONObject()
                    .put("key", it.itemKey)
                    .put("answer", it.resposta ?: JSONObject.NULL)
                    .put("number_value", it.numero ?: JSONObject.NULL)
                    .put("text_value", it.texto)
                    .put("note", it.observacao)
                    .put("answered_at", it.respondidaEm)
            })
            val params = JSONObject()
                .put("p_inspection_id", inspecaoAtual.serverId)
                .put("p_batch_id", lote)
                .put("p_responses", payload)
                .put("p_revision", inspecaoAtual.serverRevision ?: JSONObject.NULL)
            // A reply that is not an object, lacks a conflicts array or has a negative or missing
            // revision is rejected with 502 before anything local changes.
            val resp = api.rpc("save_inspection_responses_checked", params) as? JSONObject
                ?: throw ApiException(
                    "O servidor não confirmou o envio das respostas.",
                    "invalid_response",
                    502,
                )
            val conflicts = resp.optJSONArray("conflicts")
                ?: throw ApiException(
                    "O servidor não informou os conflitos das respostas.",
                    "invalid_response",
                    502,
                )
            val rev = resp.optLong("revision", -1L).takeIf { it >= 0L }
                ?: throw ApiException(
                    "O servidor não confirmou a revisão da inspeção.",
                    "invalid_response",
                    502,
                )

            // On a duplicate only the revision and batch id are updated. The answers stay pending
            // and are sent again in the next round with a new batch id and the new revision.
            if (resp.optBoolean("duplicate")) {
                db.withTransaction {
                    dao.definirRevisao(inspecaoAtual.id, rev)
                    dao.definirLote(inspecaoAtual.id, null)
                }
                // A revisão atualizada entra no próximo envio deste mesmo sync.
                inspecaoAtual = dao.obter(inspecaoAtual.id) ?: return true
                return@repeat
            }

            // Conflito por resposta: grava a revisão, limpa o lote e deixa na
            // fila só os itens em conflito.
            val keysEnviadas = pend.map { it.itemKey }.toSet()
            // Every conflict must name a key that was sent. An unknown key makes the whole reply
            // invalid, and nothing is written locally.
            val conflitando = buildSet {
                for (idx in 0 until conflicts.length()) {
                    val chaveEmConflito = conflicts.optJSONObject(idx)
                        ?.optString("key")
                        ?.takeIf { it in keysEnviadas }
                        ?: throw ApiException(
                            "O servidor informou um conflito inválido.",
                            "invalid_response",
                            502,
                        )
                    add(chaveEmConflito)
                }
            }
            // In one transaction: save the revision, clear the batch id and mark every answer sent
            // except the conflicting ones.
            db.withTransaction {
                dao.definirRevisao(inspecaoAtual.id, rev)
                dao.definirLote(inspecaoAtual.id, null)
                for (r in pend) {
                    if (r.itemKey !in conflitando) {
                        dao.marcarEnviada(inspecaoAtual.id, r.itemKey, r.respondidaEm)
                    }
                }
            }
            // A revisão nova entra no próximo envio deste mesmo sync.
            inspecaoAtual = dao.obter(inspecaoAtual.id) ?: return true
            // Itens em conflito interrompem o envio.
            if (conflitando.isNotEmpty()) {
                // Thrown after the commit. Example: keys a, b and c are sent and b conflicts, so a
                // and c are marked sent, b stays pending and a 409 is raised.
                throw ApiException(
                    "Há respostas alteradas em outro aparelho. Elas continuam pendentes; confira a inspeção no Painel Acme antes de corrigir e reenviar.",
                    "inspection_conflict",
                    409,
                )
            }
            alterouEstado = true
        }
        return alterouEstado
    }

    /** Envia as fotos pendentes. Devolve true se ao menos uma subiu. */
    private suspend fun enviarFotos(inspecao: InspecaoEntity): Boolean {
        val fotos = dao.fotosPendentes(inspecao.id)
        // No pending photos returns false without checking the revision.
        if (fotos.isEmpty()) return false
        // With no saved revision nothing is uploaded, and the caller gets 409.
        if (inspecao.serverRevision == null) {
            throw ApiException(
                "Confira a inspeção no servidor antes de reenviar as alterações.",
                "inspection_conflict", 409,
            )
        }
        // Collects the photos the server confirmed. The finally block saves them even if a later
        // photo fails, so those photos are not uploaded again.
        val confirmados = mutableListOf<Triple<Long, String?, String>>()
        try {
            return enviarFotosBloqueante(inspecao, fotos) { fotoId, serverId, path ->
                confirmados += Triple(fotoId, serverId, path)
            }
        } finally {
            db.withTransaction { registrarFotos(confirmados, inspecao) }
        }
    }

    private fun enviarFotosBloqueante(
        inspecao: InspecaoEntity,
        fotos: List<FotoEntity>,
        marcar: (fotoId: Long, serverFileId: String?, path: String) -> Unit,
    ): Boolean {
        var enviou = false
        fotos.forEach { foto ->
            val arquivo = File(foto.arquivo)
            // The stored SHA-256 is recomputed. A missing or changed file stops the whole batch
            // with 422 before its upload.
            if (!arquivo.exists() || FotoProcessor.sha256(arquivo) != foto.sha256) {
                throw ApiException(
                    "A foto ${foto.nome} guardada no aparelho foi alterada ou apagada e não será enviada.",
                    "photo_changed", 422,
                )
            }
            // A fresh UUID folder per attempt keeps storage paths unique even when two photos
            // share a name.
            val path = "insp/${inspecao.serverId}/${UUID.randomUUID()}/${foto.nome}"
            // The object is uploaded first and registered afterwards. Only a confirmed
            // registration is passed to `marcar`.
            api.upload(BUCKET, path, arquivo, foto.tipo)
            try {
                val registro = api.rpc(
                    "add_inspection_file",
                    JSONObject()
                        .put("p_inspection_id", inspecao.serverId)
                        .put("p_item_key", foto.itemKey)
                        .put("p_path", path)
                        .put("p_name", foto.nome)
                        .put("p_caption", "")
                        .put("p_sha256", foto.sha256)
                        .put("p_size_bytes", foto.tamanho)
                        .put("p_content_type", foto.tipo),
                )
                // A registration result that is not a string is stored as a null server id.
                marcar(foto.id, registro as? String, path)
                enviou = true
            } catch (e: ApiException) {
                // O objeto não foi confirmado no servidor; desfaz o upload para
                // não deixar arquivo órfão no bucket privado.
                runCatching { api.remove(BUCKET, listOf(path)) }
                throw e
            }
        }
        return enviou
    }

    /** Marca as fotos como enviadas, uma a uma, avançando a revisão da inspeção a cada foto. */
    private suspend fun registrarFotos(enviadas: List<Triple<Long, String?, String>>, inspecao: InspecaoEntity) {
        // Each photo marked sent advances the local revision by one, so three confirmed photos
        // raise serverRevision by three.
        for ((fotoId, idServidor, caminho) in enviadas) {
            dao.marcarFotoEnviada(fotoId, idServidor, caminho)
            dao.avancarRevisao(inspecao.id)
        }
    }

    companion object {
        /**
         * Storage bucket used both for uploads and for removing objects whose registration failed.
         */
        private const val BUCKET = "controle-documento-private"
        /**
         * Sent as the declaration in the completion payload.
         */
        const val DECLARACAO =
            "Declaro que realizei esta inspeção e que as respostas, medições e fotos registradas correspondem ao que verifiquei."
        /**
         * Maximum number of rows inspecoesNoServidor asks for.
         */
        const val LIMITE_CONSULTA = 200

        /**
         * Labels for completion result codes. Codes not listed are shown in the message as they
         * came.
         */
        val RESULTADOS: Map<String, String> = mapOf(
            "approved" to "aprovada",
            "approved_with_nc" to "aprovada com não conformidades",
            "rejected" to "reprovada",
        )

        /**
         * One cache entry per owner; for example uid "u1" gives the key "catalogo:u1".
         */
        internal fun chaveCatalogo(uid: String): String = "catalogo:$uid"
    }
}
