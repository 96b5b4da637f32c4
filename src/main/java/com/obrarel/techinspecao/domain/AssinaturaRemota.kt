/*
 * Immutable value with three required texts; only quando may be null.
 */
package com.obrarel.techinspecao.domain

data class AssinaturaRemota(
    val papel: String,
    val nome: String,
    val cargo: String,
    val quando: String?,
)
