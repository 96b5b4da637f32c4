/*
 * Answer record for an inspecaoId and itemKey; only resposta and numero are nullable.
 */
package com.obrarel.techinspecao.data.local.entity

data class RespostaEntity(
    val inspecaoId: Long,
    val itemKey: String,
    val resposta: String?,
    val numero: String?,
    val texto: String,
    val observacao: String,
    val respondidaEm: String,
    val pendente: Boolean
)
