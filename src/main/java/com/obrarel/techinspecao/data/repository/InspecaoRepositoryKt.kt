package com.obrarel.techinspecao.data.repository

import org.json.JSONObject

const val MAXIMO_NUMERO_VIAGEM = 40

/** Valor de texto do campo, ou null quando ausente, em branco ou igual a "null". */
internal fun JSONObject.textoOuNulo(campo: String): String? {
    if (isNull(campo)) return null
    val texto = optString(campo)
    // Blank text and the literal string "null" are both treated as absent.
    if (!texto.isBlank() && texto != "null") return texto
    return null
}
