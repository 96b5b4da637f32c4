package com.obrarel.techinspecao.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.local.entity.RascunhoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class InspecaoDao_Impl(
  __db: RoomDatabase,
) : InspecaoDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfInspecaoEntity: EntityInsertAdapter<InspecaoEntity>

  private val __insertAdapterOfFotoEntity: EntityInsertAdapter<FotoEntity>

  private val __upsertAdapterOfRascunhoEntity: EntityUpsertAdapter<RascunhoEntity>

  private val __upsertAdapterOfRespostaEntity: EntityUpsertAdapter<RespostaEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfInspecaoEntity = object : EntityInsertAdapter<InspecaoEntity>() {
      /**
       * A zero id is turned into NULL by nullif, so SQLite generates the rowid for new rows. Any
       * other id is inserted as given, and a conflict on it aborts the statement.
       */
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `inspecao` (`id`,`clientId`,`donoUid`,`serverId`,`serverRevision`,`numero`,`templateId`,`versionId`,`checklistNome`,`bemId`,`bemNome`,`equipamentoId`,`equipamentoNome`,`titulo`,`numeroViagem`,`definicaoJson`,`situacao`,`resultado`,`loteId`,`erro`,`correcao`,`grupoId`,`criadaEm`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      /**
       * Bind indexes 1..23 must follow the column order in createQuery. Adding or reordering a
       * column means renumbering every bind after it.
       */
      protected override fun bind(statement: SQLiteStatement, entity: InspecaoEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.clientId)
        statement.bindText(3, entity.donoUid)
        // Each nullable property is read once into a local, so the null check and the bind use the
        // same value and the smart cast holds. Null becomes SQL NULL.
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpServerId)
        }
        val _tmpServerRevision: Long? = entity.serverRevision
        if (_tmpServerRevision == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpServerRevision)
        }
        val _tmpNumero: String? = entity.numero
        if (_tmpNumero == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNumero)
        }
        statement.bindText(7, entity.templateId)
        statement.bindText(8, entity.versionId)
        statement.bindText(9, entity.checklistNome)
        statement.bindText(10, entity.bemId)
        statement.bindText(11, entity.bemNome)
        val _tmpEquipamentoId: String? = entity.equipamentoId
        if (_tmpEquipamentoId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpEquipamentoId)
        }
        val _tmpEquipamentoNome: String? = entity.equipamentoNome
        if (_tmpEquipamentoNome == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpEquipamentoNome)
        }
        statement.bindText(14, entity.titulo)
        statement.bindText(15, entity.numeroViagem)
        statement.bindText(16, entity.definicaoJson)
        statement.bindText(17, entity.situacao)
        val _tmpResultado: String? = entity.resultado
        if (_tmpResultado == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpResultado)
        }
        val _tmpLoteId: String? = entity.loteId
        if (_tmpLoteId == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpLoteId)
        }
        val _tmpErro: String? = entity.erro
        if (_tmpErro == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpErro)
        }
        val _tmpCorrecao: String? = entity.correcao
        if (_tmpCorrecao == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpCorrecao)
        }
        val _tmpGrupoId: String? = entity.grupoId
        if (_tmpGrupoId == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpGrupoId)
        }
        // criadaEm is bound as a plain Long; no date conversion happens here.
        statement.bindLong(23, entity.criadaEm)
      }
    }
    this.__insertAdapterOfFotoEntity = object : EntityInsertAdapter<FotoEntity>() {
      /**
       * As in the inspection insert, an id of 0 (the FotoEntity default) binds NULL through nullif,
       * so SQLite assigns the id. OR ABORT stops the insert on a constraint conflict.
       */
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `foto` (`id`,`inspecaoId`,`itemKey`,`arquivo`,`nome`,`tipo`,`tamanho`,`sha256`,`enviada`,`idServidor`,`caminhoServidor`,`criadaEm`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FotoEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.inspecaoId)
        statement.bindText(3, entity.itemKey)
        statement.bindText(4, entity.arquivo)
        statement.bindText(5, entity.nome)
        statement.bindText(6, entity.tipo)
        statement.bindLong(7, entity.tamanho)
        statement.bindText(8, entity.sha256)
        // The Boolean is stored as an INTEGER, 1 for true and 0 for false.
        val _tmp: Int = if (entity.enviada) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        // idServidor and caminhoServidor stay NULL until they are set on the entity.
        val _tmpIdServidor: String? = entity.idServidor
        if (_tmpIdServidor == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpIdServidor)
        }
        val _tmpCaminhoServidor: String? = entity.caminhoServidor
        if (_tmpCaminhoServidor == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpCaminhoServidor)
        }
        statement.bindLong(12, entity.criadaEm)
      }
    }
    this.__upsertAdapterOfRascunhoEntity = EntityUpsertAdapter<RascunhoEntity>(object :
        EntityInsertAdapter<RascunhoEntity>() {
      /**
       * inspecaoId has no nullif here, so the caller's value is stored as is. A 0 is written as 0,
       * not replaced by a generated key.
       */
      protected override fun createQuery(): String = "INSERT INTO `rascunho` (`inspecaoId`,`resumo`,`declarou`,`assinaturaJson`,`pessoasJson`,`atualizadoEm`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RascunhoEntity) {
        statement.bindLong(1, entity.inspecaoId)
        statement.bindText(2, entity.resumo)
        // declarou is stored as 1 or 0.
        val _tmp: Int = if (entity.declarou) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.assinaturaJson)
        statement.bindText(5, entity.pessoasJson)
        statement.bindLong(6, entity.atualizadoEm)
      }
    }, object : EntityDeleteOrUpdateAdapter<RascunhoEntity>() {
      /**
       * The row is matched on inspecaoId. If no row has that value, nothing is changed.
       */
      protected override fun createQuery(): String = "UPDATE `rascunho` SET `inspecaoId` = ?,`resumo` = ?,`declarou` = ?,`assinaturaJson` = ?,`pessoasJson` = ?,`atualizadoEm` = ? WHERE `inspecaoId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RascunhoEntity) {
        statement.bindLong(1, entity.inspecaoId)
        statement.bindText(2, entity.resumo)
        val _tmp: Int = if (entity.declarou) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.assinaturaJson)
        statement.bindText(5, entity.pessoasJson)
        statement.bindLong(6, entity.atualizadoEm)
        // Parameter 7 repeats inspecaoId for the WHERE clause. SET writes back the same value, so
        // an update cannot move a draft to another inspection.
        statement.bindLong(7, entity.inspecaoId)
      }
    })
    this.__upsertAdapterOfRespostaEntity = EntityUpsertAdapter<RespostaEntity>(object :
        EntityInsertAdapter<RespostaEntity>() {
      /**
       * No id is generated. Both inspecaoId and itemKey come from the caller, and the update finds
       * the row by that same pair.
       */
      protected override fun createQuery(): String = "INSERT INTO `resposta` (`inspecaoId`,`itemKey`,`resposta`,`numero`,`texto`,`observacao`,`respondidaEm`,`pendente`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RespostaEntity) {
        statement.bindLong(1, entity.inspecaoId)
        statement.bindText(2, entity.itemKey)
        // resposta and numero may be NULL, while texto, observacao and respondidaEm are always
        // bound as text.
        val _tmpResposta: String? = entity.resposta
        if (_tmpResposta == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpResposta)
        }
        val _tmpNumero: String? = entity.numero
        if (_tmpNumero == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNumero)
        }
        statement.bindText(5, entity.texto)
        statement.bindText(6, entity.observacao)
        statement.bindText(7, entity.respondidaEm)
        // pendente is stored as 1 or 0.
        val _tmp: Int = if (entity.pendente) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<RespostaEntity>() {
      /**
       * The row is found by the pair inspecaoId and itemKey. If the pair matches no row, the update
       * changes nothing.
       */
      protected override fun createQuery(): String = "UPDATE `resposta` SET `inspecaoId` = ?,`itemKey` = ?,`resposta` = ?,`numero` = ?,`texto` = ?,`observacao` = ?,`respondidaEm` = ?,`pendente` = ? WHERE `inspecaoId` = ? AND `itemKey` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RespostaEntity) {
        statement.bindLong(1, entity.inspecaoId)
        statement.bindText(2, entity.itemKey)
        val _tmpResposta: String? = entity.resposta
        if (_tmpResposta == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpResposta)
        }
        val _tmpNumero: String? = entity.numero
        if (_tmpNumero == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNumero)
        }
        statement.bindText(5, entity.texto)
        statement.bindText(6, entity.observacao)
        statement.bindText(7, entity.respondidaEm)
        val _tmp: Int = if (entity.pendente) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        // Parameters 9 and 10 repeat the key for the WHERE clause. If itemKey differs from the
        // stored row, a different row or no row is updated; the key is never renamed.
        statement.bindLong(9, entity.inspecaoId)
        statement.bindText(10, entity.itemKey)
      }
    })
  }

  public override suspend fun inserir(inspecao: InspecaoEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfInspecaoEntity.insertAndReturnId(_connection, inspecao)
    _result
  }

  public override suspend fun inserirTodas(inspecoes: List<InspecaoEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfInspecaoEntity.insertAndReturnIdsList(_connection, inspecoes)
    _result
  }

  public override suspend fun inserirFoto(foto: FotoEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFotoEntity.insertAndReturnId(_connection, foto)
    _result
  }

  public override suspend fun salvarRascunho(rascunho: RascunhoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRascunhoEntity.upsert(_connection, rascunho)
  }

  public override suspend fun salvarResposta(resposta: RespostaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRespostaEntity.upsert(_connection, resposta)
  }

  public override suspend fun porServerId(serverId: String, dono: String): InspecaoEntity? {
    val _sql: String = "SELECT * FROM inspecao WHERE serverId = ? AND donoUid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serverId)
        _argIndex = 2
        _stmt.bindText(_argIndex, dono)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfDonoUid: Int = getColumnIndexOrThrow(_stmt, "donoUid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "versionId")
        val _columnIndexOfChecklistNome: Int = getColumnIndexOrThrow(_stmt, "checklistNome")
        val _columnIndexOfBemId: Int = getColumnIndexOrThrow(_stmt, "bemId")
        val _columnIndexOfBemNome: Int = getColumnIndexOrThrow(_stmt, "bemNome")
        val _columnIndexOfEquipamentoId: Int = getColumnIndexOrThrow(_stmt, "equipamentoId")
        val _columnIndexOfEquipamentoNome: Int = getColumnIndexOrThrow(_stmt, "equipamentoNome")
        val _columnIndexOfTitulo: Int = getColumnIndexOrThrow(_stmt, "titulo")
        val _columnIndexOfNumeroViagem: Int = getColumnIndexOrThrow(_stmt, "numeroViagem")
        val _columnIndexOfDefinicaoJson: Int = getColumnIndexOrThrow(_stmt, "definicaoJson")
        val _columnIndexOfSituacao: Int = getColumnIndexOrThrow(_stmt, "situacao")
        val _columnIndexOfResultado: Int = getColumnIndexOrThrow(_stmt, "resultado")
        val _columnIndexOfLoteId: Int = getColumnIndexOrThrow(_stmt, "loteId")
        val _columnIndexOfErro: Int = getColumnIndexOrThrow(_stmt, "erro")
        val _columnIndexOfCorrecao: Int = getColumnIndexOrThrow(_stmt, "correcao")
        val _columnIndexOfGrupoId: Int = getColumnIndexOrThrow(_stmt, "grupoId")
        val _columnIndexOfCriadaEm: Int = getColumnIndexOrThrow(_stmt, "criadaEm")
        val _result: InspecaoEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpDonoUid: String
          _tmpDonoUid = _stmt.getText(_columnIndexOfDonoUid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfServerRevision)) {
            _tmpServerRevision = null
          } else {
            _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          }
          val _tmpNumero: String?
          if (_stmt.isNull(_columnIndexOfNumero)) {
            _tmpNumero = null
          } else {
            _tmpNumero = _stmt.getText(_columnIndexOfNumero)
          }
          val _tmpTemplateId: String
          _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId)
          val _tmpVersionId: String
          _tmpVersionId = _stmt.getText(_columnIndexOfVersionId)
          val _tmpChecklistNome: String
          _tmpChecklistNome = _stmt.getText(_columnIndexOfChecklistNome)
          val _tmpBemId: String
          _tmpBemId = _stmt.getText(_columnIndexOfBemId)
          val _tmpBemNome: String
          _tmpBemNome = _stmt.getText(_columnIndexOfBemNome)
          val _tmpEquipamentoId: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoId)) {
            _tmpEquipamentoId = null
          } else {
            _tmpEquipamentoId = _stmt.getText(_columnIndexOfEquipamentoId)
          }
          val _tmpEquipamentoNome: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoNome)) {
            _tmpEquipamentoNome = null
          } else {
            _tmpEquipamentoNome = _stmt.getText(_columnIndexOfEquipamentoNome)
          }
          val _tmpTitulo: String
          _tmpTitulo = _stmt.getText(_columnIndexOfTitulo)
          val _tmpNumeroViagem: String
          _tmpNumeroViagem = _stmt.getText(_columnIndexOfNumeroViagem)
          val _tmpDefinicaoJson: String
          _tmpDefinicaoJson = _stmt.getText(_columnIndexOfDefinicaoJson)
          val _tmpSituacao: String
          _tmpSituacao = _stmt.getText(_columnIndexOfSituacao)
          val _tmpResultado: String?
          if (_stmt.isNull(_columnIndexOfResultado)) {
            _tmpResultado = null
          } else {
            _tmpResultado = _stmt.getText(_columnIndexOfResultado)
          }
          val _tmpLoteId: String?
          if (_stmt.isNull(_columnIndexOfLoteId)) {
            _tmpLoteId = null
          } else {
            _tmpLoteId = _stmt.getText(_columnIndexOfLoteId)
          }
          val _tmpErro: String?
          if (_stmt.isNull(_columnIndexOfErro)) {
            _tmpErro = null
          } else {
            _tmpErro = _stmt.getText(_columnIndexOfErro)
          }
          val _tmpCorrecao: String?
          if (_stmt.isNull(_columnIndexOfCorrecao)) {
            _tmpCorrecao = null
          } else {
            _tmpCorrecao = _stmt.getText(_columnIndexOfCorrecao)
          }
          val _tmpGrupoId: String?
          if (_stmt.isNull(_columnIndexOfGrupoId)) {
            _tmpGrupoId = null
          } else {
            _tmpGrupoId = _stmt.getText(_columnIndexOfGrupoId)
          }
          val _tmpCriadaEm: Long
          _tmpCriadaEm = _stmt.getLong(_columnIndexOfCriadaEm)
          _result = InspecaoEntity(_tmpId,_tmpClientId,_tmpDonoUid,_tmpServerId,_tmpServerRevision,_tmpNumero,_tmpTemplateId,_tmpVersionId,_tmpChecklistNome,_tmpBemId,_tmpBemNome,_tmpEquipamentoId,_tmpEquipamentoNome,_tmpTitulo,_tmpNumeroViagem,_tmpDefinicaoJson,_tmpSituacao,_tmpResultado,_tmpLoteId,_tmpErro,_tmpCorrecao,_tmpGrupoId,_tmpCriadaEm)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun listar(dono: String): Flow<List<InspecaoEntity>> {
    val _sql: String = "SELECT * FROM inspecao WHERE donoUid = ? ORDER BY criadaEm DESC"
    return createFlow(__db, false, arrayOf("inspecao")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, dono)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfDonoUid: Int = getColumnIndexOrThrow(_stmt, "donoUid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "versionId")
        val _columnIndexOfChecklistNome: Int = getColumnIndexOrThrow(_stmt, "checklistNome")
        val _columnIndexOfBemId: Int = getColumnIndexOrThrow(_stmt, "bemId")
        val _columnIndexOfBemNome: Int = getColumnIndexOrThrow(_stmt, "bemNome")
        val _columnIndexOfEquipamentoId: Int = getColumnIndexOrThrow(_stmt, "equipamentoId")
        val _columnIndexOfEquipamentoNome: Int = getColumnIndexOrThrow(_stmt, "equipamentoNome")
        val _columnIndexOfTitulo: Int = getColumnIndexOrThrow(_stmt, "titulo")
        val _columnIndexOfNumeroViagem: Int = getColumnIndexOrThrow(_stmt, "numeroViagem")
        val _columnIndexOfDefinicaoJson: Int = getColumnIndexOrThrow(_stmt, "definicaoJson")
        val _columnIndexOfSituacao: Int = getColumnIndexOrThrow(_stmt, "situacao")
        val _columnIndexOfResultado: Int = getColumnIndexOrThrow(_stmt, "resultado")
        val _columnIndexOfLoteId: Int = getColumnIndexOrThrow(_stmt, "loteId")
        val _columnIndexOfErro: Int = getColumnIndexOrThrow(_stmt, "erro")
        val _columnIndexOfCorrecao: Int = getColumnIndexOrThrow(_stmt, "correcao")
        val _columnIndexOfGrupoId: Int = getColumnIndexOrThrow(_stmt, "grupoId")
        val _columnIndexOfCriadaEm: Int = getColumnIndexOrThrow(_stmt, "criadaEm")
        val _result: MutableList<InspecaoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InspecaoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpDonoUid: String
          _tmpDonoUid = _stmt.getText(_columnIndexOfDonoUid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfServerRevision)) {
            _tmpServerRevision = null
          } else {
            _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          }
          val _tmpNumero: String?
          if (_stmt.isNull(_columnIndexOfNumero)) {
            _tmpNumero = null
          } else {
            _tmpNumero = _stmt.getText(_columnIndexOfNumero)
          }
          val _tmpTemplateId: String
          _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId)
          val _tmpVersionId: String
          _tmpVersionId = _stmt.getText(_columnIndexOfVersionId)
          val _tmpChecklistNome: String
          _tmpChecklistNome = _stmt.getText(_columnIndexOfChecklistNome)
          val _tmpBemId: String
          _tmpBemId = _stmt.getText(_columnIndexOfBemId)
          val _tmpBemNome: String
          _tmpBemNome = _stmt.getText(_columnIndexOfBemNome)
          val _tmpEquipamentoId: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoId)) {
            _tmpEquipamentoId = null
          } else {
            _tmpEquipamentoId = _stmt.getText(_columnIndexOfEquipamentoId)
          }
          val _tmpEquipamentoNome: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoNome)) {
            _tmpEquipamentoNome = null
          } else {
            _tmpEquipamentoNome = _stmt.getText(_columnIndexOfEquipamentoNome)
          }
          val _tmpTitulo: String
          _tmpTitulo = _stmt.getText(_columnIndexOfTitulo)
          val _tmpNumeroViagem: String
          _tmpNumeroViagem = _stmt.getText(_columnIndexOfNumeroViagem)
          val _tmpDefinicaoJson: String
          _tmpDefinicaoJson = _stmt.getText(_columnIndexOfDefinicaoJson)
          val _tmpSituacao: String
          _tmpSituacao = _stmt.getText(_columnIndexOfSituacao)
          val _tmpResultado: String?
          if (_stmt.isNull(_columnIndexOfResultado)) {
            _tmpResultado = null
          } else {
            _tmpResultado = _stmt.getText(_columnIndexOfResultado)
          }
          val _tmpLoteId: String?
          if (_stmt.isNull(_columnIndexOfLoteId)) {
            _tmpLoteId = null
          } else {
            _tmpLoteId = _stmt.getText(_columnIndexOfLoteId)
          }
          val _tmpErro: String?
          if (_stmt.isNull(_columnIndexOfErro)) {
            _tmpErro = null
          } else {
            _tmpErro = _stmt.getText(_columnIndexOfErro)
          }
          val _tmpCorrecao: String?
          if (_stmt.isNull(_columnIndexOfCorrecao)) {
            _tmpCorrecao = null
          } else {
            _tmpCorrecao = _stmt.getText(_columnIndexOfCorrecao)
          }
          val _tmpGrupoId: String?
          if (_stmt.isNull(_columnIndexOfGrupoId)) {
            _tmpGrupoId = null
          } else {
            _tmpGrupoId = _stmt.getText(_columnIndexOfGrupoId)
          }
          val _tmpCriadaEm: Long
          _tmpCriadaEm = _stmt.getLong(_columnIndexOfCriadaEm)
          _item = InspecaoEntity(_tmpId,_tmpClientId,_tmpDonoUid,_tmpServerId,_tmpServerRevision,_tmpNumero,_tmpTemplateId,_tmpVersionId,_tmpChecklistNome,_tmpBemId,_tmpBemNome,_tmpEquipamentoId,_tmpEquipamentoNome,_tmpTitulo,_tmpNumeroViagem,_tmpDefinicaoJson,_tmpSituacao,_tmpResultado,_tmpLoteId,_tmpErro,_tmpCorrecao,_tmpGrupoId,_tmpCriadaEm)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observar(id: Long): Flow<InspecaoEntity?> {
    val _sql: String = "SELECT * FROM inspecao WHERE id = ?"
    return createFlow(__db, false, arrayOf("inspecao")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfDonoUid: Int = getColumnIndexOrThrow(_stmt, "donoUid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "versionId")
        val _columnIndexOfChecklistNome: Int = getColumnIndexOrThrow(_stmt, "checklistNome")
        val _columnIndexOfBemId: Int = getColumnIndexOrThrow(_stmt, "bemId")
        val _columnIndexOfBemNome: Int = getColumnIndexOrThrow(_stmt, "bemNome")
        val _columnIndexOfEquipamentoId: Int = getColumnIndexOrThrow(_stmt, "equipamentoId")
        val _columnIndexOfEquipamentoNome: Int = getColumnIndexOrThrow(_stmt, "equipamentoNome")
        val _columnIndexOfTitulo: Int = getColumnIndexOrThrow(_stmt, "titulo")
        val _columnIndexOfNumeroViagem: Int = getColumnIndexOrThrow(_stmt, "numeroViagem")
        val _columnIndexOfDefinicaoJson: Int = getColumnIndexOrThrow(_stmt, "definicaoJson")
        val _columnIndexOfSituacao: Int = getColumnIndexOrThrow(_stmt, "situacao")
        val _columnIndexOfResultado: Int = getColumnIndexOrThrow(_stmt, "resultado")
        val _columnIndexOfLoteId: Int = getColumnIndexOrThrow(_stmt, "loteId")
        val _columnIndexOfErro: Int = getColumnIndexOrThrow(_stmt, "erro")
        val _columnIndexOfCorrecao: Int = getColumnIndexOrThrow(_stmt, "correcao")
        val _columnIndexOfGrupoId: Int = getColumnIndexOrThrow(_stmt, "grupoId")
        val _columnIndexOfCriadaEm: Int = getColumnIndexOrThrow(_stmt, "criadaEm")
        val _result: InspecaoEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpDonoUid: String
          _tmpDonoUid = _stmt.getText(_columnIndexOfDonoUid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfServerRevision)) {
            _tmpServerRevision = null
          } else {
            _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          }
          val _tmpNumero: String?
          if (_stmt.isNull(_columnIndexOfNumero)) {
            _tmpNumero = null
          } else {
            _tmpNumero = _stmt.getText(_columnIndexOfNumero)
          }
          val _tmpTemplateId: String
          _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId)
          val _tmpVersionId: String
          _tmpVersionId = _stmt.getText(_columnIndexOfVersionId)
          val _tmpChecklistNome: String
          _tmpChecklistNome = _stmt.getText(_columnIndexOfChecklistNome)
          val _tmpBemId: String
          _tmpBemId = _stmt.getText(_columnIndexOfBemId)
          val _tmpBemNome: String
          _tmpBemNome = _stmt.getText(_columnIndexOfBemNome)
          val _tmpEquipamentoId: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoId)) {
            _tmpEquipamentoId = null
          } else {
            _tmpEquipamentoId = _stmt.getText(_columnIndexOfEquipamentoId)
          }
          val _tmpEquipamentoNome: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoNome)) {
            _tmpEquipamentoNome = null
          } else {
            _tmpEquipamentoNome = _stmt.getText(_columnIndexOfEquipamentoNome)
          }
          val _tmpTitulo: String
          _tmpTitulo = _stmt.getText(_columnIndexOfTitulo)
          val _tmpNumeroViagem: String
          _tmpNumeroViagem = _stmt.getText(_columnIndexOfNumeroViagem)
          val _tmpDefinicaoJson: String
          _tmpDefinicaoJson = _stmt.getText(_columnIndexOfDefinicaoJson)
          val _tmpSituacao: String
          _tmpSituacao = _stmt.getText(_columnIndexOfSituacao)
          val _tmpResultado: String?
          if (_stmt.isNull(_columnIndexOfResultado)) {
            _tmpResultado = null
          } else {
            _tmpResultado = _stmt.getText(_columnIndexOfResultado)
          }
          val _tmpLoteId: String?
          if (_stmt.isNull(_columnIndexOfLoteId)) {
            _tmpLoteId = null
          } else {
            _tmpLoteId = _stmt.getText(_columnIndexOfLoteId)
          }
          val _tmpErro: String?
          if (_stmt.isNull(_columnIndexOfErro)) {
            _tmpErro = null
          } else {
            _tmpErro = _stmt.getText(_columnIndexOfErro)
          }
          val _tmpCorrecao: String?
          if (_stmt.isNull(_columnIndexOfCorrecao)) {
            _tmpCorrecao = null
          } else {
            _tmpCorrecao = _stmt.getText(_columnIndexOfCorrecao)
          }
          val _tmpGrupoId: String?
          if (_stmt.isNull(_columnIndexOfGrupoId)) {
            _tmpGrupoId = null
          } else {
            _tmpGrupoId = _stmt.getText(_columnIndexOfGrupoId)
          }
          val _tmpCriadaEm: Long
          _tmpCriadaEm = _stmt.getLong(_columnIndexOfCriadaEm)
          _result = InspecaoEntity(_tmpId,_tmpClientId,_tmpDonoUid,_tmpServerId,_tmpServerRevision,_tmpNumero,_tmpTemplateId,_tmpVersionId,_tmpChecklistNome,_tmpBemId,_tmpBemNome,_tmpEquipamentoId,_tmpEquipamentoNome,_tmpTitulo,_tmpNumeroViagem,_tmpDefinicaoJson,_tmpSituacao,_tmpResultado,_tmpLoteId,_tmpErro,_tmpCorrecao,_tmpGrupoId,_tmpCriadaEm)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun obter(id: Long): InspecaoEntity? {
    val _sql: String = "SELECT * FROM inspecao WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfDonoUid: Int = getColumnIndexOrThrow(_stmt, "donoUid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "versionId")
        val _columnIndexOfChecklistNome: Int = getColumnIndexOrThrow(_stmt, "checklistNome")
        val _columnIndexOfBemId: Int = getColumnIndexOrThrow(_stmt, "bemId")
        val _columnIndexOfBemNome: Int = getColumnIndexOrThrow(_stmt, "bemNome")
        val _columnIndexOfEquipamentoId: Int = getColumnIndexOrThrow(_stmt, "equipamentoId")
        val _columnIndexOfEquipamentoNome: Int = getColumnIndexOrThrow(_stmt, "equipamentoNome")
        val _columnIndexOfTitulo: Int = getColumnIndexOrThrow(_stmt, "titulo")
        val _columnIndexOfNumeroViagem: Int = getColumnIndexOrThrow(_stmt, "numeroViagem")
        val _columnIndexOfDefinicaoJson: Int = getColumnIndexOrThrow(_stmt, "definicaoJson")
        val _columnIndexOfSituacao: Int = getColumnIndexOrThrow(_stmt, "situacao")
        val _columnIndexOfResultado: Int = getColumnIndexOrThrow(_stmt, "resultado")
        val _columnIndexOfLoteId: Int = getColumnIndexOrThrow(_stmt, "loteId")
        val _columnIndexOfErro: Int = getColumnIndexOrThrow(_stmt, "erro")
        val _columnIndexOfCorrecao: Int = getColumnIndexOrThrow(_stmt, "correcao")
        val _columnIndexOfGrupoId: Int = getColumnIndexOrThrow(_stmt, "grupoId")
        val _columnIndexOfCriadaEm: Int = getColumnIndexOrThrow(_stmt, "criadaEm")
        val _result: InspecaoEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpDonoUid: String
          _tmpDonoUid = _stmt.getText(_columnIndexOfDonoUid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfServerRevision)) {
            _tmpServerRevision = null
          } else {
            _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          }
          val _tmpNumero: String?
          if (_stmt.isNull(_columnIndexOfNumero)) {
            _tmpNumero = null
          } else {
            _tmpNumero = _stmt.getText(_columnIndexOfNumero)
          }
          val _tmpTemplateId: String
          _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId)
          val _tmpVersionId: String
          _tmpVersionId = _stmt.getText(_columnIndexOfVersionId)
          val _tmpChecklistNome: String
          _tmpChecklistNome = _stmt.getText(_columnIndexOfChecklistNome)
          val _tmpBemId: String
          _tmpBemId = _stmt.getText(_columnIndexOfBemId)
          val _tmpBemNome: String
          _tmpBemNome = _stmt.getText(_columnIndexOfBemNome)
          val _tmpEquipamentoId: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoId)) {
            _tmpEquipamentoId = null
          } else {
            _tmpEquipamentoId = _stmt.getText(_columnIndexOfEquipamentoId)
          }
          val _tmpEquipamentoNome: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoNome)) {
            _tmpEquipamentoNome = null
          } else {
            _tmpEquipamentoNome = _stmt.getText(_columnIndexOfEquipamentoNome)
          }
          val _tmpTitulo: String
          _tmpTitulo = _stmt.getText(_columnIndexOfTitulo)
          val _tmpNumeroViagem: String
          _tmpNumeroViagem = _stmt.getText(_columnIndexOfNumeroViagem)
          val _tmpDefinicaoJson: String
          _tmpDefinicaoJson = _stmt.getText(_columnIndexOfDefinicaoJson)
          val _tmpSituacao: String
          _tmpSituacao = _stmt.getText(_columnIndexOfSituacao)
          val _tmpResultado: String?
          if (_stmt.isNull(_columnIndexOfResultado)) {
            _tmpResultado = null
          } else {
            _tmpResultado = _stmt.getText(_columnIndexOfResultado)
          }
          val _tmpLoteId: String?
          if (_stmt.isNull(_columnIndexOfLoteId)) {
            _tmpLoteId = null
          } else {
            _tmpLoteId = _stmt.getText(_columnIndexOfLoteId)
          }
          val _tmpErro: String?
          if (_stmt.isNull(_columnIndexOfErro)) {
            _tmpErro = null
          } else {
            _tmpErro = _stmt.getText(_columnIndexOfErro)
          }
          val _tmpCorrecao: String?
          if (_stmt.isNull(_columnIndexOfCorrecao)) {
            _tmpCorrecao = null
          } else {
            _tmpCorrecao = _stmt.getText(_columnIndexOfCorrecao)
          }
          val _tmpGrupoId: String?
          if (_stmt.isNull(_columnIndexOfGrupoId)) {
            _tmpGrupoId = null
          } else {
            _tmpGrupoId = _stmt.getText(_columnIndexOfGrupoId)
          }
          val _tmpCriadaEm: Long
          _tmpCriadaEm = _stmt.getLong(_columnIndexOfCriadaEm)
          _result = InspecaoEntity(_tmpId,_tmpClientId,_tmpDonoUid,_tmpServerId,_tmpServerRevision,_tmpNumero,_tmpTemplateId,_tmpVersionId,_tmpChecklistNome,_tmpBemId,_tmpBemNome,_tmpEquipamentoId,_tmpEquipamentoNome,_tmpTitulo,_tmpNumeroViagem,_tmpDefinicaoJson,_tmpSituacao,_tmpResultado,_tmpLoteId,_tmpErro,_tmpCorrecao,_tmpGrupoId,_tmpCriadaEm)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observarGrupo(id: Long): Flow<List<InspecaoEntity>> {
    val _sql: String = """
        |SELECT * FROM inspecao WHERE id = ? OR (grupoId IS NOT NULL
        |           AND grupoId = (SELECT grupoId FROM inspecao WHERE id = ?)
        |           AND donoUid = (SELECT donoUid FROM inspecao WHERE id = ?)) ORDER BY id
        """.trimMargin()
    return createFlow(__db, false, arrayOf("inspecao")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfDonoUid: Int = getColumnIndexOrThrow(_stmt, "donoUid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "versionId")
        val _columnIndexOfChecklistNome: Int = getColumnIndexOrThrow(_stmt, "checklistNome")
        val _columnIndexOfBemId: Int = getColumnIndexOrThrow(_stmt, "bemId")
        val _columnIndexOfBemNome: Int = getColumnIndexOrThrow(_stmt, "bemNome")
        val _columnIndexOfEquipamentoId: Int = getColumnIndexOrThrow(_stmt, "equipamentoId")
        val _columnIndexOfEquipamentoNome: Int = getColumnIndexOrThrow(_stmt, "equipamentoNome")
        val _columnIndexOfTitulo: Int = getColumnIndexOrThrow(_stmt, "titulo")
        val _columnIndexOfNumeroViagem: Int = getColumnIndexOrThrow(_stmt, "numeroViagem")
        val _columnIndexOfDefinicaoJson: Int = getColumnIndexOrThrow(_stmt, "definicaoJson")
        val _columnIndexOfSituacao: Int = getColumnIndexOrThrow(_stmt, "situacao")
        val _columnIndexOfResultado: Int = getColumnIndexOrThrow(_stmt, "resultado")
        val _columnIndexOfLoteId: Int = getColumnIndexOrThrow(_stmt, "loteId")
        val _columnIndexOfErro: Int = getColumnIndexOrThrow(_stmt, "erro")
        val _columnIndexOfCorrecao: Int = getColumnIndexOrThrow(_stmt, "correcao")
        val _columnIndexOfGrupoId: Int = getColumnIndexOrThrow(_stmt, "grupoId")
        val _columnIndexOfCriadaEm: Int = getColumnIndexOrThrow(_stmt, "criadaEm")
        val _result: MutableList<InspecaoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InspecaoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpDonoUid: String
          _tmpDonoUid = _stmt.getText(_columnIndexOfDonoUid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfServerRevision)) {
            _tmpServerRevision = null
          } else {
            _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          }
          val _tmpNumero: String?
          if (_stmt.isNull(_columnIndexOfNumero)) {
            _tmpNumero = null
          } else {
            _tmpNumero = _stmt.getText(_columnIndexOfNumero)
          }
          val _tmpTemplateId: String
          _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId)
          val _tmpVersionId: String
          _tmpVersionId = _stmt.getText(_columnIndexOfVersionId)
          val _tmpChecklistNome: String
          _tmpChecklistNome = _stmt.getText(_columnIndexOfChecklistNome)
          val _tmpBemId: String
          _tmpBemId = _stmt.getText(_columnIndexOfBemId)
          val _tmpBemNome: String
          _tmpBemNome = _stmt.getText(_columnIndexOfBemNome)
          val _tmpEquipamentoId: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoId)) {
            _tmpEquipamentoId = null
          } else {
            _tmpEquipamentoId = _stmt.getText(_columnIndexOfEquipamentoId)
          }
          val _tmpEquipamentoNome: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoNome)) {
            _tmpEquipamentoNome = null
          } else {
            _tmpEquipamentoNome = _stmt.getText(_columnIndexOfEquipamentoNome)
          }
          val _tmpTitulo: String
          _tmpTitulo = _stmt.getText(_columnIndexOfTitulo)
          val _tmpNumeroViagem: String
          _tmpNumeroViagem = _stmt.getText(_columnIndexOfNumeroViagem)
          val _tmpDefinicaoJson: String
          _tmpDefinicaoJson = _stmt.getText(_columnIndexOfDefinicaoJson)
          val _tmpSituacao: String
          _tmpSituacao = _stmt.getText(_columnIndexOfSituacao)
          val _tmpResultado: String?
          if (_stmt.isNull(_columnIndexOfResultado)) {
            _tmpResultado = null
          } else {
            _tmpResultado = _stmt.getText(_columnIndexOfResultado)
          }
          val _tmpLoteId: String?
          if (_stmt.isNull(_columnIndexOfLoteId)) {
            _tmpLoteId = null
          } else {
            _tmpLoteId = _stmt.getText(_columnIndexOfLoteId)
          }
          val _tmpErro: String?
          if (_stmt.isNull(_columnIndexOfErro)) {
            _tmpErro = null
          } else {
            _tmpErro = _stmt.getText(_columnIndexOfErro)
          }
          val _tmpCorrecao: String?
          if (_stmt.isNull(_columnIndexOfCorrecao)) {
            _tmpCorrecao = null
          } else {
            _tmpCorrecao = _stmt.getText(_columnIndexOfCorrecao)
          }
          val _tmpGrupoId: String?
          if (_stmt.isNull(_columnIndexOfGrupoId)) {
            _tmpGrupoId = null
          } else {
            _tmpGrupoId = _stmt.getText(_columnIndexOfGrupoId)
          }
          val _tmpCriadaEm: Long
          _tmpCriadaEm = _stmt.getLong(_columnIndexOfCriadaEm)
          _item = InspecaoEntity(_tmpId,_tmpClientId,_tmpDonoUid,_tmpServerId,_tmpServerRevision,_tmpNumero,_tmpTemplateId,_tmpVersionId,_tmpChecklistNome,_tmpBemId,_tmpBemNome,_tmpEquipamentoId,_tmpEquipamentoNome,_tmpTitulo,_tmpNumeroViagem,_tmpDefinicaoJson,_tmpSituacao,_tmpResultado,_tmpLoteId,_tmpErro,_tmpCorrecao,_tmpGrupoId,_tmpCriadaEm)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun abertas(dono: String): List<InspecaoEntity> {
    val _sql: String = "SELECT * FROM inspecao WHERE situacao = 'aberta' AND donoUid = ? ORDER BY criadaEm"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, dono)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfDonoUid: Int = getColumnIndexOrThrow(_stmt, "donoUid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "versionId")
        val _columnIndexOfChecklistNome: Int = getColumnIndexOrThrow(_stmt, "checklistNome")
        val _columnIndexOfBemId: Int = getColumnIndexOrThrow(_stmt, "bemId")
        val _columnIndexOfBemNome: Int = getColumnIndexOrThrow(_stmt, "bemNome")
        val _columnIndexOfEquipamentoId: Int = getColumnIndexOrThrow(_stmt, "equipamentoId")
        val _columnIndexOfEquipamentoNome: Int = getColumnIndexOrThrow(_stmt, "equipamentoNome")
        val _columnIndexOfTitulo: Int = getColumnIndexOrThrow(_stmt, "titulo")
        val _columnIndexOfNumeroViagem: Int = getColumnIndexOrThrow(_stmt, "numeroViagem")
        val _columnIndexOfDefinicaoJson: Int = getColumnIndexOrThrow(_stmt, "definicaoJson")
        val _columnIndexOfSituacao: Int = getColumnIndexOrThrow(_stmt, "situacao")
        val _columnIndexOfResultado: Int = getColumnIndexOrThrow(_stmt, "resultado")
        val _columnIndexOfLoteId: Int = getColumnIndexOrThrow(_stmt, "loteId")
        val _columnIndexOfErro: Int = getColumnIndexOrThrow(_stmt, "erro")
        val _columnIndexOfCorrecao: Int = getColumnIndexOrThrow(_stmt, "correcao")
        val _columnIndexOfGrupoId: Int = getColumnIndexOrThrow(_stmt, "grupoId")
        val _columnIndexOfCriadaEm: Int = getColumnIndexOrThrow(_stmt, "criadaEm")
        val _result: MutableList<InspecaoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InspecaoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpDonoUid: String
          _tmpDonoUid = _stmt.getText(_columnIndexOfDonoUid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfServerRevision)) {
            _tmpServerRevision = null
          } else {
            _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          }
          val _tmpNumero: String?
          if (_stmt.isNull(_columnIndexOfNumero)) {
            _tmpNumero = null
          } else {
            _tmpNumero = _stmt.getText(_columnIndexOfNumero)
          }
          val _tmpTemplateId: String
          _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId)
          val _tmpVersionId: String
          _tmpVersionId = _stmt.getText(_columnIndexOfVersionId)
          val _tmpChecklistNome: String
          _tmpChecklistNome = _stmt.getText(_columnIndexOfChecklistNome)
          val _tmpBemId: String
          _tmpBemId = _stmt.getText(_columnIndexOfBemId)
          val _tmpBemNome: String
          _tmpBemNome = _stmt.getText(_columnIndexOfBemNome)
          val _tmpEquipamentoId: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoId)) {
            _tmpEquipamentoId = null
          } else {
            _tmpEquipamentoId = _stmt.getText(_columnIndexOfEquipamentoId)
          }
          val _tmpEquipamentoNome: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoNome)) {
            _tmpEquipamentoNome = null
          } else {
            _tmpEquipamentoNome = _stmt.getText(_columnIndexOfEquipamentoNome)
          }
          val _tmpTitulo: String
          _tmpTitulo = _stmt.getText(_columnIndexOfTitulo)
          val _tmpNumeroViagem: String
          _tmpNumeroViagem = _stmt.getText(_columnIndexOfNumeroViagem)
          val _tmpDefinicaoJson: String
          _tmpDefinicaoJson = _stmt.getText(_columnIndexOfDefinicaoJson)
          val _tmpSituacao: String
          _tmpSituacao = _stmt.getText(_columnIndexOfSituacao)
          val _tmpResultado: String?
          if (_stmt.isNull(_columnIndexOfResultado)) {
            _tmpResultado = null
          } else {
            _tmpResultado = _stmt.getText(_columnIndexOfResultado)
          }
          val _tmpLoteId: String?
          if (_stmt.isNull(_columnIndexOfLoteId)) {
            _tmpLoteId = null
          } else {
            _tmpLoteId = _stmt.getText(_columnIndexOfLoteId)
          }
          val _tmpErro: String?
          if (_stmt.isNull(_columnIndexOfErro)) {
            _tmpErro = null
          } else {
            _tmpErro = _stmt.getText(_columnIndexOfErro)
          }
          val _tmpCorrecao: String?
          if (_stmt.isNull(_columnIndexOfCorrecao)) {
            _tmpCorrecao = null
          } else {
            _tmpCorrecao = _stmt.getText(_columnIndexOfCorrecao)
          }
          val _tmpGrupoId: String?
          if (_stmt.isNull(_columnIndexOfGrupoId)) {
            _tmpGrupoId = null
          } else {
            _tmpGrupoId = _stmt.getText(_columnIndexOfGrupoId)
          }
          val _tmpCriadaEm: Long
          _tmpCriadaEm = _stmt.getLong(_columnIndexOfCriadaEm)
          _item = InspecaoEntity(_tmpId,_tmpClientId,_tmpDonoUid,_tmpServerId,_tmpServerRevision,_tmpNumero,_tmpTemplateId,_tmpVersionId,_tmpChecklistNome,_tmpBemId,_tmpBemNome,_tmpEquipamentoId,_tmpEquipamentoNome,_tmpTitulo,_tmpNumeroViagem,_tmpDefinicaoJson,_tmpSituacao,_tmpResultado,_tmpLoteId,_tmpErro,_tmpCorrecao,_tmpGrupoId,_tmpCriadaEm)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun contar(dono: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM inspecao WHERE donoUid = ?"
    return createFlow(__db, false, arrayOf("inspecao")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, dono)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun contarPendentes(dono: String): Flow<Int> {
    val _sql: String = """
        |SELECT COUNT(*) FROM inspecao i WHERE i.situacao = 'aberta' AND i.donoUid = ? AND (i.serverId IS NULL
        |           OR EXISTS (SELECT 1 FROM resposta r WHERE r.inspecaoId = i.id AND r.pendente = 1)
        |           OR EXISTS (SELECT 1 FROM foto f WHERE f.inspecaoId = i.id AND f.enviada = 0))
        """.trimMargin()
    return createFlow(__db, false, arrayOf("inspecao", "resposta", "foto")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, dono)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun concluidasNoServidor(dono: String): List<InspecaoEntity> {
    val _sql: String = "SELECT * FROM inspecao WHERE situacao = 'concluida' AND serverId IS NOT NULL AND donoUid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, dono)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfDonoUid: Int = getColumnIndexOrThrow(_stmt, "donoUid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "versionId")
        val _columnIndexOfChecklistNome: Int = getColumnIndexOrThrow(_stmt, "checklistNome")
        val _columnIndexOfBemId: Int = getColumnIndexOrThrow(_stmt, "bemId")
        val _columnIndexOfBemNome: Int = getColumnIndexOrThrow(_stmt, "bemNome")
        val _columnIndexOfEquipamentoId: Int = getColumnIndexOrThrow(_stmt, "equipamentoId")
        val _columnIndexOfEquipamentoNome: Int = getColumnIndexOrThrow(_stmt, "equipamentoNome")
        val _columnIndexOfTitulo: Int = getColumnIndexOrThrow(_stmt, "titulo")
        val _columnIndexOfNumeroViagem: Int = getColumnIndexOrThrow(_stmt, "numeroViagem")
        val _columnIndexOfDefinicaoJson: Int = getColumnIndexOrThrow(_stmt, "definicaoJson")
        val _columnIndexOfSituacao: Int = getColumnIndexOrThrow(_stmt, "situacao")
        val _columnIndexOfResultado: Int = getColumnIndexOrThrow(_stmt, "resultado")
        val _columnIndexOfLoteId: Int = getColumnIndexOrThrow(_stmt, "loteId")
        val _columnIndexOfErro: Int = getColumnIndexOrThrow(_stmt, "erro")
        val _columnIndexOfCorrecao: Int = getColumnIndexOrThrow(_stmt, "correcao")
        val _columnIndexOfGrupoId: Int = getColumnIndexOrThrow(_stmt, "grupoId")
        val _columnIndexOfCriadaEm: Int = getColumnIndexOrThrow(_stmt, "criadaEm")
        val _result: MutableList<InspecaoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InspecaoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpDonoUid: String
          _tmpDonoUid = _stmt.getText(_columnIndexOfDonoUid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpServerRevision: Long?
          if (_stmt.isNull(_columnIndexOfServerRevision)) {
            _tmpServerRevision = null
          } else {
            _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision)
          }
          val _tmpNumero: String?
          if (_stmt.isNull(_columnIndexOfNumero)) {
            _tmpNumero = null
          } else {
            _tmpNumero = _stmt.getText(_columnIndexOfNumero)
          }
          val _tmpTemplateId: String
          _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId)
          val _tmpVersionId: String
          _tmpVersionId = _stmt.getText(_columnIndexOfVersionId)
          val _tmpChecklistNome: String
          _tmpChecklistNome = _stmt.getText(_columnIndexOfChecklistNome)
          val _tmpBemId: String
          _tmpBemId = _stmt.getText(_columnIndexOfBemId)
          val _tmpBemNome: String
          _tmpBemNome = _stmt.getText(_columnIndexOfBemNome)
          val _tmpEquipamentoId: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoId)) {
            _tmpEquipamentoId = null
          } else {
            _tmpEquipamentoId = _stmt.getText(_columnIndexOfEquipamentoId)
          }
          val _tmpEquipamentoNome: String?
          if (_stmt.isNull(_columnIndexOfEquipamentoNome)) {
            _tmpEquipamentoNome = null
          } else {
            _tmpEquipamentoNome = _stmt.getText(_columnIndexOfEquipamentoNome)
          }
          val _tmpTitulo: String
          _tmpTitulo = _stmt.getText(_columnIndexOfTitulo)
          val _tmpNumeroViagem: String
          _tmpNumeroViagem = _stmt.getText(_columnIndexOfNumeroViagem)
          val _tmpDefinicaoJson: String
          _tmpDefinicaoJson = _stmt.getText(_columnIndexOfDefinicaoJson)
          val _tmpSituacao: String
          _tmpSituacao = _stmt.getText(_columnIndexOfSituacao)
          val _tmpResultado: String?
          if (_stmt.isNull(_columnIndexOfResultado)) {
            _tmpResultado = null
          } else {
            _tmpResultado = _stmt.getText(_columnIndexOfResultado)
          }
          val _tmpLoteId: String?
          if (_stmt.isNull(_columnIndexOfLoteId)) {
            _tmpLoteId = null
          } else {
            _tmpLoteId = _stmt.getText(_columnIndexOfLoteId)
          }
          val _tmpErro: String?
          if (_stmt.isNull(_columnIndexOfErro)) {
            _tmpErro = null
          } else {
            _tmpErro = _stmt.getText(_columnIndexOfErro)
          }
          val _tmpCorrecao: String?
          if (_stmt.isNull(_columnIndexOfCorrecao)) {
            _tmpCorrecao = null
          } else {
            _tmpCorrecao = _stmt.getText(_columnIndexOfCorrecao)
          }
          val _tmpGrupoId: String?
          if (_stmt.isNull(_columnIndexOfGrupoId)) {
            _tmpGrupoId = null
          } else {
            _tmpGrupoId = _stmt.getText(_columnIndexOfGrupoId)
          }
          val _tmpCriadaEm: Long
          _tmpCriadaEm = _stmt.getLong(_columnIndexOfCriadaEm)
          _item = InspecaoEntity(_tmpId,_tmpClientId,_tmpDonoUid,_tmpServerId,_tmpServerRevision,_tmpNumero,_tmpTemplateId,_tmpVersionId,_tmpChecklistNome,_tmpBemId,_tmpBemNome,_tmpEquipamentoId,_tmpEquipamentoNome,_tmpTitulo,_tmpNumeroViagem,_tmpDefinicaoJson,_tmpSituacao,_tmpResultado,_tmpLoteId,_tmpErro,_tmpCorrecao,_tmpGrupoId,_tmpCriadaEm)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rascunho(id: Long): RascunhoEntity? {
    val _sql: String = "SELECT * FROM rascunho WHERE inspecaoId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfInspecaoId: Int = getColumnIndexOrThrow(_stmt, "inspecaoId")
        val _columnIndexOfResumo: Int = getColumnIndexOrThrow(_stmt, "resumo")
        val _columnIndexOfDeclarou: Int = getColumnIndexOrThrow(_stmt, "declarou")
        val _columnIndexOfAssinaturaJson: Int = getColumnIndexOrThrow(_stmt, "assinaturaJson")
        val _columnIndexOfPessoasJson: Int = getColumnIndexOrThrow(_stmt, "pessoasJson")
        val _columnIndexOfAtualizadoEm: Int = getColumnIndexOrThrow(_stmt, "atualizadoEm")
        val _result: RascunhoEntity?
        if (_stmt.step()) {
          val _tmpInspecaoId: Long
          _tmpInspecaoId = _stmt.getLong(_columnIndexOfInspecaoId)
          val _tmpResumo: String
          _tmpResumo = _stmt.getText(_columnIndexOfResumo)
          val _tmpDeclarou: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeclarou).toInt()
          _tmpDeclarou = _tmp != 0
          val _tmpAssinaturaJson: String
          _tmpAssinaturaJson = _stmt.getText(_columnIndexOfAssinaturaJson)
          val _tmpPessoasJson: String
          _tmpPessoasJson = _stmt.getText(_columnIndexOfPessoasJson)
          val _tmpAtualizadoEm: Long
          _tmpAtualizadoEm = _stmt.getLong(_columnIndexOfAtualizadoEm)
          _result = RascunhoEntity(_tmpInspecaoId,_tmpResumo,_tmpDeclarou,_tmpAssinaturaJson,_tmpPessoasJson,_tmpAtualizadoEm)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun comRascunho(dono: String): Flow<List<Long>> {
    val _sql: String = "SELECT r.inspecaoId FROM rascunho r JOIN inspecao i ON i.id = r.inspecaoId WHERE i.donoUid = ?"
    return createFlow(__db, false, arrayOf("rascunho", "inspecao")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, dono)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observarRespostas(id: Long): Flow<List<RespostaEntity>> {
    val _sql: String = "SELECT * FROM resposta WHERE inspecaoId = ?"
    return createFlow(__db, false, arrayOf("resposta")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfInspecaoId: Int = getColumnIndexOrThrow(_stmt, "inspecaoId")
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfResposta: Int = getColumnIndexOrThrow(_stmt, "resposta")
        val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
        val _columnIndexOfTexto: Int = getColumnIndexOrThrow(_stmt, "texto")
        val _columnIndexOfObservacao: Int = getColumnIndexOrThrow(_stmt, "observacao")
        val _columnIndexOfRespondidaEm: Int = getColumnIndexOrThrow(_stmt, "respondidaEm")
        val _columnIndexOfPendente: Int = getColumnIndexOrThrow(_stmt, "pendente")
        val _result: MutableList<RespostaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RespostaEntity
          val _tmpInspecaoId: Long
          _tmpInspecaoId = _stmt.getLong(_columnIndexOfInspecaoId)
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpResposta: String?
          if (_stmt.isNull(_columnIndexOfResposta)) {
            _tmpResposta = null
          } else {
            _tmpResposta = _stmt.getText(_columnIndexOfResposta)
          }
          val _tmpNumero: String?
          if (_stmt.isNull(_columnIndexOfNumero)) {
            _tmpNumero = null
          } else {
            _tmpNumero = _stmt.getText(_columnIndexOfNumero)
          }
          val _tmpTexto: String
          _tmpTexto = _stmt.getText(_columnIndexOfTexto)
          val _tmpObservacao: String
          _tmpObservacao = _stmt.getText(_columnIndexOfObservacao)
          val _tmpRespondidaEm: String
          _tmpRespondidaEm = _stmt.getText(_columnIndexOfRespondidaEm)
          val _tmpPendente: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendente).toInt()
          _tmpPendente = _tmp != 0
          _item = RespostaEntity(_tmpInspecaoId,_tmpItemKey,_tmpResposta,_tmpNumero,_tmpTexto,_tmpObservacao,_tmpRespondidaEm,_tmpPendente)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observarRespostasDe(ids: List<Long>): Flow<List<RespostaEntity>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM resposta WHERE inspecaoId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("resposta")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfInspecaoId: Int = getColumnIndexOrThrow(_stmt, "inspecaoId")
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfResposta: Int = getColumnIndexOrThrow(_stmt, "resposta")
        val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
        val _columnIndexOfTexto: Int = getColumnIndexOrThrow(_stmt, "texto")
        val _columnIndexOfObservacao: Int = getColumnIndexOrThrow(_stmt, "observacao")
        val _columnIndexOfRespondidaEm: Int = getColumnIndexOrThrow(_stmt, "respondidaEm")
        val _columnIndexOfPendente: Int = getColumnIndexOrThrow(_stmt, "pendente")
        val _result: MutableList<RespostaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: RespostaEntity
          val _tmpInspecaoId: Long
          _tmpInspecaoId = _stmt.getLong(_columnIndexOfInspecaoId)
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpResposta: String?
          if (_stmt.isNull(_columnIndexOfResposta)) {
            _tmpResposta = null
          } else {
            _tmpResposta = _stmt.getText(_columnIndexOfResposta)
          }
          val _tmpNumero: String?
          if (_stmt.isNull(_columnIndexOfNumero)) {
            _tmpNumero = null
          } else {
            _tmpNumero = _stmt.getText(_columnIndexOfNumero)
          }
          val _tmpTexto: String
          _tmpTexto = _stmt.getText(_columnIndexOfTexto)
          val _tmpObservacao: String
          _tmpObservacao = _stmt.getText(_columnIndexOfObservacao)
          val _tmpRespondidaEm: String
          _tmpRespondidaEm = _stmt.getText(_columnIndexOfRespondidaEm)
          val _tmpPendente: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendente).toInt()
          _tmpPendente = _tmp != 0
          _item_1 = RespostaEntity(_tmpInspecaoId,_tmpItemKey,_tmpResposta,_tmpNumero,_tmpTexto,_tmpObservacao,_tmpRespondidaEm,_tmpPendente)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun respostasPendentes(id: Long): List<RespostaEntity> {
    val _sql: String = "SELECT * FROM resposta WHERE inspecaoId = ? AND pendente = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfInspecaoId: Int = getColumnIndexOrThrow(_stmt, "inspecaoId")
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfResposta: Int = getColumnIndexOrThrow(_stmt, "resposta")
        val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
        val _columnIndexOfTexto: Int = getColumnIndexOrThrow(_stmt, "texto")
        val _columnIndexOfObservacao: Int = getColumnIndexOrThrow(_stmt, "observacao")
        val _columnIndexOfRespondidaEm: Int = getColumnIndexOrThrow(_stmt, "respondidaEm")
        val _columnIndexOfPendente: Int = getColumnIndexOrThrow(_stmt, "pendente")
        val _result: MutableList<RespostaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RespostaEntity
          val _tmpInspecaoId: Long
          _tmpInspecaoId = _stmt.getLong(_columnIndexOfInspecaoId)
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpResposta: String?
          if (_stmt.isNull(_columnIndexOfResposta)) {
            _tmpResposta = null
          } else {
            _tmpResposta = _stmt.getText(_columnIndexOfResposta)
          }
          val _tmpNumero: String?
          if (_stmt.isNull(_columnIndexOfNumero)) {
            _tmpNumero = null
          } else {
            _tmpNumero = _stmt.getText(_columnIndexOfNumero)
          }
          val _tmpTexto: String
          _tmpTexto = _stmt.getText(_columnIndexOfTexto)
          val _tmpObservacao: String
          _tmpObservacao = _stmt.getText(_columnIndexOfObservacao)
          val _tmpRespondidaEm: String
          _tmpRespondidaEm = _stmt.getText(_columnIndexOfRespondidaEm)
          val _tmpPendente: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendente).toInt()
          _tmpPendente = _tmp != 0
          _item = RespostaEntity(_tmpInspecaoId,_tmpItemKey,_tmpResposta,_tmpNumero,_tmpTexto,_tmpObservacao,_tmpRespondidaEm,_tmpPendente)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observarFotos(id: Long): Flow<List<FotoEntity>> {
    val _sql: String = "SELECT * FROM foto WHERE inspecaoId = ? ORDER BY criadaEm"
    return createFlow(__db, false, arrayOf("foto")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInspecaoId: Int = getColumnIndexOrThrow(_stmt, "inspecaoId")
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfArquivo: Int = getColumnIndexOrThrow(_stmt, "arquivo")
        val _columnIndexOfNome: Int = getColumnIndexOrThrow(_stmt, "nome")
        val _columnIndexOfTipo: Int = getColumnIndexOrThrow(_stmt, "tipo")
        val _columnIndexOfTamanho: Int = getColumnIndexOrThrow(_stmt, "tamanho")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfEnviada: Int = getColumnIndexOrThrow(_stmt, "enviada")
        val _columnIndexOfIdServidor: Int = getColumnIndexOrThrow(_stmt, "idServidor")
        val _columnIndexOfCaminhoServidor: Int = getColumnIndexOrThrow(_stmt, "caminhoServidor")
        val _columnIndexOfCriadaEm: Int = getColumnIndexOrThrow(_stmt, "criadaEm")
        val _result: MutableList<FotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FotoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpInspecaoId: Long
          _tmpInspecaoId = _stmt.getLong(_columnIndexOfInspecaoId)
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpArquivo: String
          _tmpArquivo = _stmt.getText(_columnIndexOfArquivo)
          val _tmpNome: String
          _tmpNome = _stmt.getText(_columnIndexOfNome)
          val _tmpTipo: String
          _tmpTipo = _stmt.getText(_columnIndexOfTipo)
          val _tmpTamanho: Long
          _tmpTamanho = _stmt.getLong(_columnIndexOfTamanho)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpEnviada: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnviada).toInt()
          _tmpEnviada = _tmp != 0
          val _tmpIdServidor: String?
          if (_stmt.isNull(_columnIndexOfIdServidor)) {
            _tmpIdServidor = null
          } else {
            _tmpIdServidor = _stmt.getText(_columnIndexOfIdServidor)
          }
          val _tmpCaminhoServidor: String?
          if (_stmt.isNull(_columnIndexOfCaminhoServidor)) {
            _tmpCaminhoServidor = null
          } else {
            _tmpCaminhoServidor = _stmt.getText(_columnIndexOfCaminhoServidor)
          }
          val _tmpCriadaEm: Long
          _tmpCriadaEm = _stmt.getLong(_columnIndexOfCriadaEm)
          _item = FotoEntity(_tmpId,_tmpInspecaoId,_tmpItemKey,_tmpArquivo,_tmpNome,_tmpTipo,_tmpTamanho,_tmpSha256,_tmpEnviada,_tmpIdServidor,_tmpCaminhoServidor,_tmpCriadaEm)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun fotosPendentes(id: Long): List<FotoEntity> {
    val _sql: String = "SELECT * FROM foto WHERE inspecaoId = ? AND enviada = 0 ORDER BY criadaEm"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInspecaoId: Int = getColumnIndexOrThrow(_stmt, "inspecaoId")
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfArquivo: Int = getColumnIndexOrThrow(_stmt, "arquivo")
        val _columnIndexOfNome: Int = getColumnIndexOrThrow(_stmt, "nome")
        val _columnIndexOfTipo: Int = getColumnIndexOrThrow(_stmt, "tipo")
        val _columnIndexOfTamanho: Int = getColumnIndexOrThrow(_stmt, "tamanho")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfEnviada: Int = getColumnIndexOrThrow(_stmt, "enviada")
        val _columnIndexOfIdServidor: Int = getColumnIndexOrThrow(_stmt, "idServidor")
        val _columnIndexOfCaminhoServidor: Int = getColumnIndexOrThrow(_stmt, "caminhoServidor")
        val _columnIndexOfCriadaEm: Int = getColumnIndexOrThrow(_stmt, "criadaEm")
        val _result: MutableList<FotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FotoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpInspecaoId: Long
          _tmpInspecaoId = _stmt.getLong(_columnIndexOfInspecaoId)
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpArquivo: String
          _tmpArquivo = _stmt.getText(_columnIndexOfArquivo)
          val _tmpNome: String
          _tmpNome = _stmt.getText(_columnIndexOfNome)
          val _tmpTipo: String
          _tmpTipo = _stmt.getText(_columnIndexOfTipo)
          val _tmpTamanho: Long
          _tmpTamanho = _stmt.getLong(_columnIndexOfTamanho)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpEnviada: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnviada).toInt()
          _tmpEnviada = _tmp != 0
          val _tmpIdServidor: String?
          if (_stmt.isNull(_columnIndexOfIdServidor)) {
            _tmpIdServidor = null
          } else {
            _tmpIdServidor = _stmt.getText(_columnIndexOfIdServidor)
          }
          val _tmpCaminhoServidor: String?
          if (_stmt.isNull(_columnIndexOfCaminhoServidor)) {
            _tmpCaminhoServidor = null
          } else {
            _tmpCaminhoServidor = _stmt.getText(_columnIndexOfCaminhoServidor)
          }
          val _tmpCriadaEm: Long
          _tmpCriadaEm = _stmt.getLong(_columnIndexOfCriadaEm)
          _item = FotoEntity(_tmpId,_tmpInspecaoId,_tmpItemKey,_tmpArquivo,_tmpNome,_tmpTipo,_tmpTamanho,_tmpSha256,_tmpEnviada,_tmpIdServidor,_tmpCaminhoServidor,_tmpCriadaEm)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun fotos(id: Long): List<FotoEntity> {
    val _sql: String = "SELECT * FROM foto WHERE inspecaoId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInspecaoId: Int = getColumnIndexOrThrow(_stmt, "inspecaoId")
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfArquivo: Int = getColumnIndexOrThrow(_stmt, "arquivo")
        val _columnIndexOfNome: Int = getColumnIndexOrThrow(_stmt, "nome")
        val _columnIndexOfTipo: Int = getColumnIndexOrThrow(_stmt, "tipo")
        val _columnIndexOfTamanho: Int = getColumnIndexOrThrow(_stmt, "tamanho")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfEnviada: Int = getColumnIndexOrThrow(_stmt, "enviada")
        val _columnIndexOfIdServidor: Int = getColumnIndexOrThrow(_stmt, "idServidor")
        val _columnIndexOfCaminhoServidor: Int = getColumnIndexOrThrow(_stmt, "caminhoServidor")
        val _columnIndexOfCriadaEm: Int = getColumnIndexOrThrow(_stmt, "criadaEm")
        val _result: MutableList<FotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FotoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpInspecaoId: Long
          _tmpInspecaoId = _stmt.getLong(_columnIndexOfInspecaoId)
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpArquivo: String
          _tmpArquivo = _stmt.getText(_columnIndexOfArquivo)
          val _tmpNome: String
          _tmpNome = _stmt.getText(_columnIndexOfNome)
          val _tmpTipo: String
          _tmpTipo = _stmt.getText(_columnIndexOfTipo)
          val _tmpTamanho: Long
          _tmpTamanho = _stmt.getLong(_columnIndexOfTamanho)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpEnviada: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnviada).toInt()
          _tmpEnviada = _tmp != 0
          val _tmpIdServidor: String?
          if (_stmt.isNull(_columnIndexOfIdServidor)) {
            _tmpIdServidor = null
          } else {
            _tmpIdServidor = _stmt.getText(_columnIndexOfIdServidor)
          }
          val _tmpCaminhoServidor: String?
          if (_stmt.isNull(_columnIndexOfCaminhoServidor)) {
            _tmpCaminhoServidor = null
          } else {
            _tmpCaminhoServidor = _stmt.getText(_columnIndexOfCaminhoServidor)
          }
          val _tmpCriadaEm: Long
          _tmpCriadaEm = _stmt.getLong(_columnIndexOfCriadaEm)
          _item = FotoEntity(_tmpId,_tmpInspecaoId,_tmpItemKey,_tmpArquivo,_tmpNome,_tmpTipo,_tmpTamanho,_tmpSha256,_tmpEnviada,_tmpIdServidor,_tmpCaminhoServidor,_tmpCriadaEm)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun assumirSemDono(dono: String): Unit {
    val _sql: String = "UPDATE inspecao SET donoUid = ? WHERE donoUid = ''"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, dono)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun marcarIniciada(
    id: Long,
    serverId: String,
    numero: String?,
  ): Unit {
    val _sql: String = "UPDATE inspecao SET serverId = ?, numero = ?, erro = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serverId)
        _argIndex = 2
        if (numero == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, numero)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun definirRevisao(id: Long, revision: Long?): Unit {
    val _sql: String = "UPDATE inspecao SET serverRevision = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (revision == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, revision)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun avancarRevisao(id: Long): Unit {
    val _sql: String = "UPDATE inspecao SET serverRevision = serverRevision + 1 WHERE id = ? AND serverRevision IS NOT NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun definirLote(id: Long, loteId: String?): Unit {
    val _sql: String = "UPDATE inspecao SET loteId = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (loteId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, loteId)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun definirErro(id: Long, erro: String?): Unit {
    val _sql: String = "UPDATE inspecao SET erro = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (erro == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, erro)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun marcarConcluida(id: Long, resultado: String?): Unit {
    val _sql: String = "UPDATE inspecao SET situacao = 'concluida', resultado = ?, erro = NULL, correcao = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (resultado == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, resultado)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reabrirParaCorrecao(id: Long, motivo: String): Unit {
    val _sql: String = "UPDATE inspecao SET situacao = 'aberta', resultado = NULL, erro = NULL, correcao = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, motivo)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun apagarRascunho(id: Long): Unit {
    val _sql: String = "DELETE FROM rascunho WHERE inspecaoId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun descartarNaoEnviada(id: Long): Unit {
    val _sql: String = "DELETE FROM inspecao WHERE id = ? AND serverId IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removerRespostasEnviadas(id: Long): Unit {
    val _sql: String = "DELETE FROM resposta WHERE inspecaoId = ? AND pendente = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun marcarEnviada(
    id: Long,
    itemKey: String,
    respondidaEm: String,
  ): Unit {
    val _sql: String = "UPDATE resposta SET pendente = 0 WHERE inspecaoId = ? AND itemKey = ? AND respondidaEm = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, itemKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, respondidaEm)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun marcarFotoEnviada(
    id: Long,
    idServidor: String?,
    caminhoServidor: String,
  ): Unit {
    val _sql: String = "UPDATE foto SET enviada = 1, idServidor = ?, caminhoServidor = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (idServidor == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, idServidor)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, caminhoServidor)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removerFotoNaoEnviada(id: Long): Int {
    val _sql: String = "DELETE FROM foto WHERE id = ? AND enviada = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removerFoto(id: Long): Int {
    val _sql: String = "DELETE FROM foto WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
