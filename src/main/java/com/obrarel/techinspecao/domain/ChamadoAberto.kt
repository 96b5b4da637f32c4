package com.obrarel.techinspecao.domain

/** Resultado de um chamado aberto. */
data class ChamadoAberto(val protocolo: String)
