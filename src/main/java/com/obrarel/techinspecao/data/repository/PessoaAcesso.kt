/*
 * Plain value holding a person's id, name and two independent flags.
 */
package com.obrarel.techinspecao.data.repository

data class PessoaAcesso(val id: String, val nome: String, val autorizada: Boolean, val elegivel: Boolean)
