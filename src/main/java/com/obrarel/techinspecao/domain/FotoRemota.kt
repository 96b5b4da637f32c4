/*
 * Immutable photo record; a null itemKey leaves the photo unattached to any item.
 */
package com.obrarel.techinspecao.domain

data class FotoRemota(
    val id: String,
    val itemKey: String?,
    val caminho: String,
    val legenda: String,
    val tipo: String
)
