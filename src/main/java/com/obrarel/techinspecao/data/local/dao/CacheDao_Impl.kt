/*
 * Implements CacheDao on a RoomDatabase. salvar hands each entity to an upsert adapter that tries
 * the INSERT and, when the key already exists, runs the UPDATE keyed by chave. observar returns a
 * Flow that reruns a one-row SELECT whenever the cache table changes and maps the row to a
 * CacheEntity or null. Every statement binds its values by position, so placeholder order and bind
 * order must match.
 */
package com.obrarel.techinspecao.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obrarel.techinspecao.data.local.entity.CacheEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION", "ktlint:standard:function-naming", "ktlint:standard:property-naming")
public class CacheDao_Impl(
    __db: RoomDatabase,
) : CacheDao {
    private val __db: RoomDatabase

    init {
        this.__db = __db
    }

    /**
     * The update adapter runs only after the insert fails on an existing chave.
     */
    private val __upsertAdapterOfCacheEntity: EntityUpsertAdapter<CacheEntity> =
        EntityUpsertAdapter<CacheEntity>(
            object : EntityInsertAdapter<CacheEntity>() {
                protected override fun createQuery(): String =
                    "INSERT INTO `cache` (`chave`,`json`,`atualizadoEm`) VALUES (?,?,?)"

                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: CacheEntity,
                ) {
                    statement.bindText(1, entity.chave)
                    statement.bindText(2, entity.json)
                    statement.bindLong(3, entity.atualizadoEm)
                }
            },
            object : EntityDeleteOrUpdateAdapter<CacheEntity>() {
                protected override fun createQuery(): String =
                    "UPDATE `cache` SET `chave` = ?,`json` = ?,`atualizadoEm` = ? WHERE `chave` = ?"

                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: CacheEntity,
                ) {
                    statement.bindText(1, entity.chave)
                    statement.bindText(2, entity.json)
                    statement.bindLong(3, entity.atualizadoEm)
                    // The fourth placeholder is the WHERE key, so the matching row is updated and
                    // its chave stays the same.
                    statement.bindText(4, entity.chave)
                }
            },
        )

    /**
     * Runs on a writable connection inside a transaction, so the insert attempt and any fallback
     * update commit together.
     */
    public override suspend fun salvar(cache: CacheEntity): Unit =
        performSuspending(__db, false, true) {
            _connection ->
            __upsertAdapterOfCacheEntity.upsert(_connection, cache)
        }

    public override fun observar(chave: String): Flow<CacheEntity?> {
        val _sql: String = "SELECT * FROM cache WHERE chave = ?"
        // Any write to the cache table reruns the query, even a write for another key, so the same
        // row may be emitted again.
        return createFlow(__db, false, arrayOf("cache")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chave)
                // Columns are found by name, so the column order of SELECT * does not matter; a
                // missing column throws.
                val _columnIndexOfChave: Int = getColumnIndexOrThrow(_stmt, "chave")
                val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
                val _columnIndexOfAtualizadoEm: Int = getColumnIndexOrThrow(_stmt, "atualizadoEm")
                val _result: CacheEntity?
                if (_stmt.step()) {
                    val _tmpChave: String
                    _tmpChave = _stmt.getText(_columnIndexOfChave)
                    val _tmpJson: String
                    _tmpJson = _stmt.getText(_columnIndexOfJson)
                    val _tmpAtualizadoEm: Long
                    _tmpAtualizadoEm = _stmt.getLong(_columnIndexOfAtualizadoEm)
                    _result = CacheEntity(_tmpChave, _tmpJson, _tmpAtualizadoEm)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Empty because every column is text or integer and needs no converter.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
