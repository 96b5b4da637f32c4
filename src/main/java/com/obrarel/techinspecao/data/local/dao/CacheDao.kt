/*
 * Reads and writes cache rows by chave: salvar inserts or replaces, and observar emits the row, or
 * null, after each change.
 */
package com.obrarel.techinspecao.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.obrarel.techinspecao.data.local.entity.CacheEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CacheDao {

    @Upsert
    suspend fun salvar(cache: CacheEntity)

    @Query("SELECT * FROM cache WHERE chave = :chave")
    fun observar(chave: String): Flow<CacheEntity?>
}
