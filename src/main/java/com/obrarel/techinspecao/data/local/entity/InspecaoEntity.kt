package com.obrarel.techinspecao.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Uma inspeção (equipamento x checklist). Guarda a definição completa do
 * checklist em [definicaoJson]. Situação inicial: aberta.
 */
@Entity(tableName = "inspecao")
data class InspecaoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val clientId: String,
    /** UID do dono da inspeção. */
    val donoUid: String = "",
    val serverId: String? = null,
    /** Revisão da inspeção no servidor. */
    val serverRevision: Long? = null,
    val numero: String? = null,
    val templateId: String,
    val versionId: String,
    val checklistNome: String,
    val bemId: String,
    val bemNome: String,
    val equipamentoId: String? = null,
    val equipamentoNome: String? = null,
    val titulo: String,
    val numeroViagem: String = "",
    val definicaoJson: String,
    val situacao: String = "aberta",
    val resultado: String? = null,
    val loteId: String? = null,
    val erro: String? = null,
    val correcao: String? = null,
    val grupoId: String? = null,
    val criadaEm: Long = System.currentTimeMillis(),
)
