/*
 * Describes one photo by path, name, type and SHA-256 text, with itemKey allowed to be null.
 */
package com.obrarel.techinspecao.data.repository

data class FotoConferida(
    val id: String,
    val itemKey: String?,
    val caminho: String,
    val nome: String,
    val tipo: String,
    val sha256: String
)
