package com.obrarel.techinspecao.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.TableInfo.ForeignKey
import androidx.room.util.TableInfo.Index
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.obrarel.techinspecao.data.local.dao.CacheDao
import com.obrarel.techinspecao.data.local.dao.CacheDao_Impl
import com.obrarel.techinspecao.data.local.dao.InspecaoDao
import com.obrarel.techinspecao.data.local.dao.InspecaoDao_Impl
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _cacheDao: Lazy<CacheDao> = lazy {
    CacheDao_Impl(this)
  }

  private val _inspecaoDao: Lazy<InspecaoDao> = lazy {
    InspecaoDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(10,
        "a38d3104418830837d71bc0f9739a74b", "02d7bd73b500bb5baa599d6cc4d240cb") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cache` (`chave` TEXT NOT NULL, `json` TEXT NOT NULL, `atualizadoEm` INTEGER NOT NULL, PRIMARY KEY(`chave`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `inspecao` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `clientId` TEXT NOT NULL, `donoUid` TEXT NOT NULL DEFAULT '', `serverId` TEXT, `serverRevision` INTEGER, `numero` TEXT, `templateId` TEXT NOT NULL, `versionId` TEXT NOT NULL, `checklistNome` TEXT NOT NULL, `bemId` TEXT NOT NULL, `bemNome` TEXT NOT NULL, `equipamentoId` TEXT, `equipamentoNome` TEXT, `titulo` TEXT NOT NULL, `numeroViagem` TEXT NOT NULL DEFAULT '', `definicaoJson` TEXT NOT NULL, `situacao` TEXT NOT NULL, `resultado` TEXT, `loteId` TEXT, `erro` TEXT, `correcao` TEXT, `grupoId` TEXT, `criadaEm` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_inspecao_clientId` ON `inspecao` (`clientId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inspecao_donoUid` ON `inspecao` (`donoUid`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inspecao_grupoId` ON `inspecao` (`grupoId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `resposta` (`inspecaoId` INTEGER NOT NULL, `itemKey` TEXT NOT NULL, `resposta` TEXT, `numero` TEXT, `texto` TEXT NOT NULL, `observacao` TEXT NOT NULL, `respondidaEm` TEXT NOT NULL, `pendente` INTEGER NOT NULL, PRIMARY KEY(`inspecaoId`, `itemKey`), FOREIGN KEY(`inspecaoId`) REFERENCES `inspecao`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_resposta_inspecaoId` ON `resposta` (`inspecaoId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `foto` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `inspecaoId` INTEGER NOT NULL, `itemKey` TEXT NOT NULL, `arquivo` TEXT NOT NULL, `nome` TEXT NOT NULL, `tipo` TEXT NOT NULL, `tamanho` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `enviada` INTEGER NOT NULL, `idServidor` TEXT, `caminhoServidor` TEXT, `criadaEm` INTEGER NOT NULL, FOREIGN KEY(`inspecaoId`) REFERENCES `inspecao`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_foto_inspecaoId` ON `foto` (`inspecaoId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rascunho` (`inspecaoId` INTEGER NOT NULL, `resumo` TEXT NOT NULL, `declarou` INTEGER NOT NULL, `assinaturaJson` TEXT NOT NULL, `pessoasJson` TEXT NOT NULL, `atualizadoEm` INTEGER NOT NULL, PRIMARY KEY(`inspecaoId`), FOREIGN KEY(`inspecaoId`) REFERENCES `inspecao`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a38d3104418830837d71bc0f9739a74b')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cache`")
        connection.execSQL("DROP TABLE IF EXISTS `inspecao`")
        connection.execSQL("DROP TABLE IF EXISTS `resposta`")
        connection.execSQL("DROP TABLE IF EXISTS `foto`")
        connection.execSQL("DROP TABLE IF EXISTS `rascunho`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsCache: MutableMap<String, Column> = mutableMapOf()
        _columnsCache.put("chave", Column(
            name = "chave",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCache.put("json", Column(
            name = "json",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCache.put("atualizadoEm", Column(
            name = "atualizadoEm",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysCache: MutableSet<ForeignKey> = mutableSetOf()
        val _indicesCache: MutableSet<Index> = mutableSetOf()
        val _infoCache: TableInfo = TableInfo("cache", _columnsCache, _foreignKeysCache,
            _indicesCache)
        val _existingCache: TableInfo = read(connection, "cache")
        if (!_infoCache.equals(_existingCache)) {
          return ValidationResult(
              isValid = false,
              expectedFoundMsg = """
              |cache(com.obrarel.techinspecao.data.local.entity.CacheEntity).
              | Expected:
              |""".trimMargin() + _infoCache + """
              |
              | Found:
              |""".trimMargin() + _existingCache,
          )
        }
        val _columnsInspecao: MutableMap<String, Column> = mutableMapOf()
        _columnsInspecao.put("id", Column(
            name = "id",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("clientId", Column(
            name = "clientId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("donoUid", Column(
            name = "donoUid",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = "''",
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("serverId", Column(
            name = "serverId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("serverRevision", Column(
            name = "serverRevision",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("numero", Column(
            name = "numero",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("templateId", Column(
            name = "templateId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("versionId", Column(
            name = "versionId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("checklistNome", Column(
            name = "checklistNome",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("bemId", Column(
            name = "bemId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("bemNome", Column(
            name = "bemNome",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("equipamentoId", Column(
            name = "equipamentoId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("equipamentoNome", Column(
            name = "equipamentoNome",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("titulo", Column(
            name = "titulo",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("numeroViagem", Column(
            name = "numeroViagem",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = "''",
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("definicaoJson", Column(
            name = "definicaoJson",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("situacao", Column(
            name = "situacao",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("resultado", Column(
            name = "resultado",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("loteId", Column(
            name = "loteId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("erro", Column(
            name = "erro",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("correcao", Column(
            name = "correcao",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("grupoId", Column(
            name = "grupoId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsInspecao.put("criadaEm", Column(
            name = "criadaEm",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysInspecao: MutableSet<ForeignKey> = mutableSetOf()
        val _indicesInspecao: MutableSet<Index> = mutableSetOf()
        _indicesInspecao.add(Index("index_inspecao_clientId", true, listOf("clientId"),
            listOf("ASC")))
        _indicesInspecao.add(Index("index_inspecao_donoUid", false, listOf("donoUid"),
            listOf("ASC")))
        _indicesInspecao.add(Index("index_inspecao_grupoId", false, listOf("grupoId"),
            listOf("ASC")))
        val _infoInspecao: TableInfo = TableInfo("inspecao", _columnsInspecao, _foreignKeysInspecao,
            _indicesInspecao)
        val _existingInspecao: TableInfo = read(connection, "inspecao")
        if (!_infoInspecao.equals(_existingInspecao)) {
          return ValidationResult(
              isValid = false,
              expectedFoundMsg = """
              |inspecao(com.obrarel.techinspecao.data.local.entity.InspecaoEntity).
              | Expected:
              |""".trimMargin() + _infoInspecao + """
              |
              | Found:
              |""".trimMargin() + _existingInspecao,
          )
        }
        val _columnsResposta: MutableMap<String, Column> = mutableMapOf()
        _columnsResposta.put("inspecaoId", Column(
            name = "inspecaoId",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsResposta.put("itemKey", Column(
            name = "itemKey",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 2,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsResposta.put("resposta", Column(
            name = "resposta",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsResposta.put("numero", Column(
            name = "numero",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsResposta.put("texto", Column(
            name = "texto",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsResposta.put("observacao", Column(
            name = "observacao",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsResposta.put("respondidaEm", Column(
            name = "respondidaEm",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsResposta.put("pendente", Column(
            name = "pendente",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysResposta: MutableSet<ForeignKey> = mutableSetOf()
        _foreignKeysResposta.add(ForeignKey(
            referenceTable = "inspecao",
            onDelete = "CASCADE",
            onUpdate = "NO ACTION",
            columnNames = listOf("inspecaoId"),
            referenceColumnNames = listOf("id"),
        ))
        val _indicesResposta: MutableSet<Index> = mutableSetOf()
        _indicesResposta.add(Index("index_resposta_inspecaoId", false, listOf("inspecaoId"),
            listOf("ASC")))
        val _infoResposta: TableInfo = TableInfo("resposta", _columnsResposta, _foreignKeysResposta,
            _indicesResposta)
        val _existingResposta: TableInfo = read(connection, "resposta")
        if (!_infoResposta.equals(_existingResposta)) {
          return ValidationResult(
              isValid = false,
              expectedFoundMsg = """
              |resposta(com.obrarel.techinspecao.data.local.entity.RespostaEntity).
              | Expected:
              |""".trimMargin() + _infoResposta + """
              |
              | Found:
              |""".trimMargin() + _existingResposta,
          )
        }
        val _columnsFoto: MutableMap<String, Column> = mutableMapOf()
        _columnsFoto.put("id", Column(
            name = "id",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsFoto.put("inspecaoId", Column(
            name = "inspecaoId",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsFoto.put("itemKey", Column(
            name = "itemKey",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsFoto.put("arquivo", Column(
            name = "arquivo",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsFoto.put("nome", Column(
            name = "nome",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsFoto.put("tipo", Column(
            name = "tipo",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsFoto.put("tamanho", Column(
            name = "tamanho",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsFoto.put("sha256", Column(
            name = "sha256",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsFoto.put("enviada", Column(
            name = "enviada",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsFoto.put("idServidor", Column(
            name = "idServidor",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsFoto.put("caminhoServidor", Column(
            name = "caminhoServidor",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsFoto.put("criadaEm", Column(
            name = "criadaEm",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysFoto: MutableSet<ForeignKey> = mutableSetOf()
        _foreignKeysFoto.add(ForeignKey(
            referenceTable = "inspecao",
            onDelete = "CASCADE",
            onUpdate = "NO ACTION",
            columnNames = listOf("inspecaoId"),
            referenceColumnNames = listOf("id"),
        ))
        val _indicesFoto: MutableSet<Index> = mutableSetOf()
        _indicesFoto.add(Index("index_foto_inspecaoId", false, listOf("inspecaoId"),
            listOf("ASC")))
        val _infoFoto: TableInfo = TableInfo("foto", _columnsFoto, _foreignKeysFoto, _indicesFoto)
        val _existingFoto: TableInfo = read(connection, "foto")
        if (!_infoFoto.equals(_existingFoto)) {
          return ValidationResult(
              isValid = false,
              expectedFoundMsg = """
              |foto(com.obrarel.techinspecao.data.local.entity.FotoEntity).
              | Expected:
              |""".trimMargin() + _infoFoto + """
              |
              | Found:
              |""".trimMargin() + _existingFoto,
          )
        }
        val _columnsRascunho: MutableMap<String, Column> = mutableMapOf()
        _columnsRascunho.put("inspecaoId", Column(
            name = "inspecaoId",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsRascunho.put("resumo", Column(
            name = "resumo",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsRascunho.put("declarou", Column(
            name = "declarou",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsRascunho.put("assinaturaJson", Column(
            name = "assinaturaJson",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsRascunho.put("pessoasJson", Column(
            name = "pessoasJson",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsRascunho.put("atualizadoEm", Column(
            name = "atualizadoEm",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysRascunho: MutableSet<ForeignKey> = mutableSetOf()
        _foreignKeysRascunho.add(ForeignKey(
            referenceTable = "inspecao",
            onDelete = "CASCADE",
            onUpdate = "NO ACTION",
            columnNames = listOf("inspecaoId"),
            referenceColumnNames = listOf("id"),
        ))
        val _indicesRascunho: MutableSet<Index> = mutableSetOf()
        val _infoRascunho: TableInfo = TableInfo("rascunho", _columnsRascunho,
            _foreignKeysRascunho, _indicesRascunho)
        val _existingRascunho: TableInfo = read(connection, "rascunho")
        if (!_infoRascunho.equals(_existingRascunho)) {
          return ValidationResult(
              isValid = false,
              expectedFoundMsg = """
              |rascunho(com.obrarel.techinspecao.data.local.entity.RascunhoEntity).
              | Expected:
              |""".trimMargin() + _infoRascunho + """
              |
              | Found:
              |""".trimMargin() + _existingRascunho,
          )
        }
        return ValidationResult(
          isValid = true,
          expectedFoundMsg = null,
        )
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cache", "inspecao",
        "resposta", "foto", "rascunho")
  }

  public override fun clearAllTables() {
    super.performClear(true, "cache", "inspecao", "resposta", "foto", "rascunho")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CacheDao::class, CacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InspecaoDao::class, InspecaoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
      AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _migrations: MutableList<Migration> = mutableListOf()
    return _migrations
  }

  public override fun cacheDao(): CacheDao = _cacheDao.value

  public override fun inspecaoDao(): InspecaoDao = _inspecaoDao.value
}
