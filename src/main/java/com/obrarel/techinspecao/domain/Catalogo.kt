package com.obrarel.techinspecao.domain

import org.json.JSONArray
import org.json.JSONObject

/** Catálogo de bens, equipamentos e checklists. */
data class Catalogo(
    val bens: List<Bem>,
    val equipamentos: List<Equipamento>,
    val checklists: List<Checklist>,
    val atualizadoEm: Long,
)

// Só os itens que são objetos; array nulo vira lista vazia.
internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    val list = ArrayList<JSONObject>(length())
    // Nulls and non-object items are skipped, so the list can be shorter than the array.
    for (i in 0 until length()) optJSONObject(i)?.let(list::add)
    return list
}

// Texto em branco conta como ausente.
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).ifBlank { null }

// optDouble devolve NaN quando o campo não é número; aqui isso vira nulo.
internal fun JSONObject.optDoubleOrNull(name: String): Double? =
    if (isNull(name)) null else optDouble(name).takeUnless { it.isNaN() }
