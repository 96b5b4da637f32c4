package com.obrarel.techinspecao.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rascunho de uma inspeção em preenchimento - resumo, declaração,
 * assinatura e dados das pessoas. Uma linha por inspeção.
 */
@Entity(tableName = "rascunho")
data class RascunhoEntity(
    @PrimaryKey val inspecaoId: Long,
    val resumo: String,
    val declarou: Boolean,
    val assinaturaJson: String,
    val pessoasJson: String,
    val atualizadoEm: Long = System.currentTimeMillis(),
)
