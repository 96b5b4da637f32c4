package com.obrarel.techinspecao.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Foto de evidência de um item. Aqui ficam o caminho do arquivo e o hash. */
@Entity(tableName = "foto")
data class FotoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val inspecaoId: Long,
    val itemKey: String,
    val arquivo: String,
    val nome: String,
    val tipo: String = "image/jpeg",
    val tamanho: Long,
    val sha256: String,
    val enviada: Boolean = false,
    val idServidor: String? = null,
    val caminhoServidor: String? = null,
    val criadaEm: Long = System.currentTimeMillis(),
)
