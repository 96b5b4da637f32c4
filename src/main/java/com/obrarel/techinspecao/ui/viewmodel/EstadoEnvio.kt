/*
 * Lists the four EstadoEnvio states that Conferencia.estado can hold.
 */
package com.obrarel.techinspecao.ui.viewmodel

enum class EstadoEnvio { CONFERINDO, CONFIRMADO, SEM_CONEXAO, NAO_CONFIRMADO }
