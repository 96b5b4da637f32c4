package com.obrarel.techinspecao.data.repository

import android.content.Context
import com.obrarel.techinspecao.data.local.AppDatabase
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
import com.obrarel.techinspecao.domain.Equipamento
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

class InspecaoRepository(
    context: Context,
    private val db: AppDatabase,
    private val api: Servidor = ServidorSupabase(context),
) {
    /**
     * Only the application context is kept, so an Activity passed in is not retained by the
     * repository.
     */
    private val context = context.applicationContext
    private val dao = db.inspecaoDao()
    private val cache = db.cacheDao()
    private val envio = Mutex()
    private val alteracoes = Mutex()

    // Gancho executado antes de preparar uma foto.
    private var antesDePrepararFoto: (() -> Unit)? = null

    // Catálogo do dono da sessão; sem sessão iniciada, emite null.
    private val dono = MutableStateFlow<String?>(null)
    /**
     * flatMapLatest drops the previous user's observation when the owner changes, so one user's
     * catalog is never emitted after switching to another.
     */
    val catalogo: Flow<Catalogo?> = dono.flatMapLatest { uid ->
        if (uid == null) {
            flowOf(null)
        } else {
            cache.observar(chaveCatalogo(uid)).map { entidade ->
                entidade?.let { CatalogoParser.catalogo(it.json, it.atualizadoEm) }
            }
        }
    }

    /** Associa as linhas locais sem dono ao usuário da sessão e define o dono atual. */
    suspend fun definirDono(uid: String?) {
        // Ownerless rows are claimed before the owner changes, so the first query for the new user
        // already includes them.
        if (uid != null) dao.assumirSemDono(uid)
        dono.value = uid
    }

    /**
     * With no session this fails with code 401 instead of using an empty owner.
     */
    private fun donoAtual(): String =
        dono.value
            ?: throw ApiException("Sessão não iniciada. Entre novamente.", "no_session", 401)

    /** Inspeções do usuário da sessão. */
    fun inspecoes(): Flow<List<InspecaoEntity>> = dono.flatMapLatest { uid ->
        if (uid == null) flowOf(emptyList()) else dao.observarTodas(uid)
    }

    /** Ids com rascunho local. */
    fun comRascunho(): Flow<List<Long>> = dono.flatMapLatest { uid ->
        if (uid == null) flowOf(emptyList()) else dao.observarComRascunho(uid)
    }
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
        if (uid == null) flowOf(0) else dao.observarTotal(uid)
    }

    /** Quantidade de inspeções aguardando sincronização. */
    fun pendentes(): Flow<Int> = dono.flatMapLatest { uid ->
        if (uid == null) {
            flowOf(0)
        } else {
            dao.observarPendentes(uid)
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
        // Only active templates are fetched, ordered by code. Versions are limited to published
        // ones.
        val templates = api.select(
            "inspection_templates",
            "id,code,name,scope,asset_class,active",
            listOf(Filtro("active", "eq", true)),
            "code",
        )
        val versions = api.select(
            "inspection_template_versions",
            "id,template_id,version,definition",
            listOf(Filtro("status", "eq", "published")),
        )
        val json = JSONObject()
            .put("catalog", catalog)
            .put("templates", templates)
            .put("versions", versions)
        // The same timestamp is stored and passed to the parser, so the returned catalog and the
        // cached one report the same update time.
        val atualizadoEm = System.currentTimeMillis()
        // The owner is read only after the network calls, so a session that ended meanwhile throws
        // here and nothing is cached. The cache key is per user.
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

    companion object {
        private const val BUCKET = "controle-documento-private"
        const val DECLARACAO =
            "Declaro que realizei esta inspeção e que as respostas, medições e fotos registradas correspondem ao que verifiquei."
        const val LIMITE_CONSULTA = 200

        val RESULTADOS: Map<String, String> = mapOf(
            "approved" to "aprovada",
            "approved_with_nc" to "aprovada com não conformidades",
            "rejected" to "reprovada",
        )

        // Reads and writes of the catalog cache must both use this key, or a saved catalog is
        // never observed.
        internal fun chaveCatalogo(uid: String): String = "catalogo:$uid"
    }
}
