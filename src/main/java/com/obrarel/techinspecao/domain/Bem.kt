/*
 * Four non-null texts; data-class equality compares all four, not id alone.
 */
package com.obrarel.techinspecao.domain

data class Bem(val id: String, val nome: String, val tipo: String, val classe: String)
