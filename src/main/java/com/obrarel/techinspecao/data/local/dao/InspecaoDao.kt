package com.obrarel.techinspecao.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.local.entity.RascunhoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface InspecaoDao {

    /**
     * Returns the generated row id.
     */
    @Insert
    suspend fun inserir(inspecao: InspecaoEntity): Long

    /**
     * Ids are returned in the same order as the list.
     */
    @Insert
    suspend fun inserirTodas(inspecoes: List<InspecaoEntity>): List<Long>

    @Query("SELECT * FROM inspecao WHERE donoId = :dono ORDER BY criadaEm DESC")
    fun listar(dono: String): Flow<List<InspecaoEntity>>

    @Query("SELECT * FROM inspecao WHERE id = :id")
    suspend fun obter(id: Long): InspecaoEntity?

    @Query("SELECT * FROM inspecao WHERE id = :id")
    fun observar(id: Long): Flow<InspecaoEntity?>

    /** Every inspection of the same template, in creation order. */
    @Query("SELECT * FROM inspecao WHERE modeloId = (SELECT modeloId FROM inspecao WHERE id = :id) ORDER BY criadaEm, id")
    fun observarGrupo(id: Long): Flow<List<InspecaoEntity>>

    /** Responses of the inspection, in insertion order. */
    @Query("SELECT * FROM resposta WHERE inspecaoId = :id ORDER BY id")
    fun observarRespostas(id: Long): Flow<List<RespostaEntity>>

    /**
     * An empty ids list matches no rows.
     */
    @Query("SELECT * FROM resposta WHERE inspecaoId IN (:ids) ORDER BY id")
    fun observarRespostasDe(ids: List<Long>): Flow<List<RespostaEntity>>

    @Query("SELECT * FROM resposta WHERE inspecaoId = :id AND enviada = 0 ORDER BY id")
    suspend fun respostasPendentes(id: Long): List<RespostaEntity>

    /**
     * A row conflicting on a key is deleted and the new one is inserted in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun salvarResposta(resposta: RespostaEntity)

    /** Deletes the responses of the inspection that were already sent. */
    @Query("DELETE FROM resposta WHERE inspecaoId = :id AND enviada = 1")
    suspend fun removerRespostasEnviadas(id: Long)

    @Query("SELECT * FROM foto WHERE inspecaoId = :id ORDER BY capturadaEm")
    fun observarFotos(id: Long): Flow<List<FotoEntity>>

    /**
     * No ORDER BY, so the row order is unspecified.
     */
    @Query("SELECT * FROM foto WHERE inspecaoId = :id")
    suspend fun fotos(id: Long): List<FotoEntity>

    /**
     * Returns the generated row id of the photo.
     */
    @Insert
    suspend fun inserirFoto(foto: FotoEntity): Long

    /** Removes a photo that was not yet sent and never appeared as sent. */
    @Query("DELETE FROM foto WHERE id = :id AND enviada = 0 AND itemServidorId IS NULL")
    suspend fun removerFotoNaoEnviada(id: Long): Int

    /** Removes a photo regardless of the sent state. */
    @Query("DELETE FROM foto WHERE id = :id")
    suspend fun removerFoto(id: Long): Int

    /**
     * Unsent photos are returned oldest capture first.
     */
    @Query("SELECT * FROM foto WHERE inspecaoId = :id AND enviada = 0 ORDER BY capturadaEm")
    suspend fun fotosPendentes(id: Long): List<FotoEntity>

    /**
     * Counts only NAO_ENVIADA; EM_ABERTO inspections are not included.
     */
    @Query("SELECT COUNT(*) FROM inspecao WHERE donoId = :dono AND status = 'NAO_ENVIADA'")
    fun contarPendentes(dono: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM inspecao WHERE donoId = :dono")
    fun contar(dono: String): Flow<Int>

    /**
     * Items with unsent work: not submitted, or submitted but an answer or photo is still
     * pending.
     */
    @Query("""
        SELECT DISTINCT i.* FROM inspecao i
        LEFT JOIN resposta r ON r.inspecaoId = i.id AND r.enviada = 0
        LEFT JOIN foto f ON f.inspecaoId = i.id AND f.enviada = 0
        WHERE i.donoId = :dono
          AND (i.status IN ('NAO_ENVIADA', 'EM_ABERTO') OR r.id IS NOT NULL OR f.id IS NOT NULL)
        ORDER BY i.criadaEm DESC
    """)
    /**
     * Each inspection joins once per unsent answer times unsent photo, so DISTINCT collapses those
     * duplicates. The row qualifies if its status is pending or any unsent answer or photo exists.
     */
    suspend fun abertas(dono: String): List<InspecaoEntity>

    /**
     * Only submitted items with no unsent answer or photo left.
     */
    @Query("""
        SELECT DISTINCT i.* FROM inspecao i
        LEFT JOIN resposta r ON r.inspecaoId = i.id AND r.enviada = 0
        LEFT JOIN foto f ON f.inspecaoId = i.id AND f.enviada = 0
        WHERE i.donoId = :dono
          AND i.status NOT IN ('NAO_ENVIADA', 'EM_ABERTO')
          AND r.id IS NULL AND f.id IS NULL
        ORDER BY i.criadaEm DESC
    """)
    /**
     * Both null ids mean no unsent answer and no unsent photo was joined. DISTINCT is kept for
     * symmetry with the open query.
     */
    suspend fun concluidasNoServidor(dono: String): List<InspecaoEntity>

    @Query("SELECT * FROM inspecao WHERE serverId = :serverId AND donoId = :dono LIMIT 1")
    suspend fun porServerId(serverId: String, dono: String): InspecaoEntity?

    @Query("UPDATE inspecao SET serverId = :serverId, numero = :numero, status = 'EM_ABERTO' WHERE id = :id")
    suspend fun marcarIniciada(id: Long, serverId: String, numero: String?)

    @Query("UPDATE inspecao SET status = 'CONCLUIDA', resultado = :resultado WHERE id = :id")
    suspend fun marcarConcluida(id: Long, resultado: String?)

    /** Reopens a completed one for correction: becomes Reopened and records why. */
    @Query("UPDATE inspecao SET status = 'REABERTA', motivoReabertura = :motivo WHERE id = :id")
    suspend fun reabrirParaCorrecao(id: Long, motivo: String)

    /** Gives inspections without an owner to [dono]. */
    @Query("UPDATE inspecao SET donoId = :dono WHERE donoId IS NULL")
    suspend fun assumirSemDono(dono: String)

    /** Records the server revision of the inspection. */
    @Query("UPDATE inspecao SET revisaoServidor = :revision WHERE id = :id")
    suspend fun definirRevisao(id: Long, revision: Long?)

    /** Moves the server revision of the inspection one step ahead. */
    @Query("UPDATE inspecao SET revisaoServidor = COALESCE(revisaoServidor, 0) + 1 WHERE id = :id")
    suspend fun avancarRevisao(id: Long)

    /** Records the batch id of the inspection, without touching other fields. */
    @Query("UPDATE inspecao SET loteId = :loteId WHERE id = :id")
    suspend fun definirLote(id: Long, loteId: String?)

    /**
     * The response is found by exact text equality on respondidaEm, so the string must match the
     * stored one as written.
     */
    @Query("UPDATE resposta SET enviada = 1 WHERE inspecaoId = :id AND itemKey = :itemKey AND respondidaEm = :respondidaEm")
    suspend fun marcarEnviada(id: Long, itemKey: String, respondidaEm: String)

    /**
     * Also records the server id and path; idServidor may be stored as null.
     */
    @Query("UPDATE foto SET enviada = 1, idServidor = :idServidor, caminhoServidor = :caminhoServidor WHERE id = :id")
    suspend fun marcarFotoEnviada(id: Long, idServidor: String?, caminhoServidor: String)

    /** Deletes the inspection while it has not been sent yet. */
    @Query("DELETE FROM inspecao WHERE id = :id AND status = 'NAO_ENVIADA'")
    suspend fun descartarNaoEnviada(id: Long)

    /** Records the last send error. */
    @Query("UPDATE inspecao SET erro = :erro WHERE id = :id")
    suspend fun definirErro(id: Long, erro: String?)

    /**
     * Replaces any draft that conflicts on the key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun salvarRascunho(rascunho: RascunhoEntity)

    @Query("SELECT * FROM rascunho WHERE inspecaoId = :id")
    suspend fun rascunho(id: Long): RascunhoEntity?

    @Query("SELECT inspecaoId FROM rascunho WHERE donoId = :dono")
    fun comRascunho(dono: String): Flow<List<Long>>

    @Query("DELETE FROM rascunho WHERE inspecaoId = :id")
    suspend fun apagarRascunho(id: Long)
}
