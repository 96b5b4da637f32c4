/*
 * Bundles a photo file with its name, size and SHA-256 string.
 */
package com.obrarel.techinspecao.data.local

import java.io.File

data class FotoPreparada(val arquivo: File, val nome: String, val tamanho: Long, val sha256: String)
