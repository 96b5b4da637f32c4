/*
 * One select filter: coluna, op and a non-null value of any type.
 */
package com.obrarel.techinspecao.data.remote

data class Filtro(val coluna: String, val op: String, val valor: Any)
