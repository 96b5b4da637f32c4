/*
 * Immutable value that pairs an inspecaoId with its EstadoEnvio; motivo is null unless given.
 */
package com.obrarel.techinspecao.ui.viewmodel

data class Conferencia(
    val inspecaoId: Long,
    val estado: EstadoEnvio,
    val motivo: String? = null,
)
