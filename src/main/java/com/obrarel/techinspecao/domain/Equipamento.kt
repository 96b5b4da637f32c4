/*
 * Immutable equipment record tied to a bem through bemId; data class gives value equality.
 */
package com.obrarel.techinspecao.domain

data class Equipamento(
    val id: String,
    val bemId: String,
    val tag: String,
    val nome: String,
    val nivel: String
)
