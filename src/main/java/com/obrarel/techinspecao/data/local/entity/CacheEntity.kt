package com.obrarel.techinspecao.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cache simples de chave->JSON.
 */
@Entity(tableName = "cache")
data class CacheEntity(
    @PrimaryKey val chave: String,
    val json: String,
    val atualizadoEm: Long,
)
