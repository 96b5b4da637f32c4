/*
 * Turns the catalog package JSON into domain objects. catalogo reads vessels and assets from the
 * nested "catalog" object and indexes versions by template id. It then keeps each active template
 * that has a matching version with a definition. That definition goes through definicao, which
 * maps sections and items in array order.
 */
package com.obrarel.techinspecao.domain

import org.json.JSONObject

/**
 * Transforma o JSON do catalogo no modelo [Catalogo]. Campos ausentes viram
 * valores padrao (`optString`/`optBoolean`).
 */
object CatalogoParser {

    /** Decodifica a definicao de um checklist. */
    fun definicao(json: JSONObject): Definicao {
        // Item "type" defaults to "check" and "required" defaults to true. "critical", "stop_work"
        // and "photo_on_fail" use optBoolean without a fallback, so they are false when absent.
        val secoes = json.optJSONArray("sections").objects().map { secao ->
            val itens = secao.optJSONArray("items").objects().map { i ->
                Item(
                    key = i.optString("key"),
                    texto = i.optString("text"),
                    ajuda = i.optString("help"),
                    tipo = i.optString("type", "check"),
                    obrigatorio = i.optBoolean("required", true),
                    critico = i.optBoolean("critical"),
                    pararTrabalho = i.optBoolean("stop_work"),
                    fotoSeReprovado = i.optBoolean("photo_on_fail"),
                    norma = i.optStringOrNull("regulation"),
                    minimo = i.optDoubleOrNull("min"),
                    maximo = i.optDoubleOrNull("max"),
                    unidade = i.optString("unit"),
                )
            }
            Secao(titulo = secao.optString("title"), itens = itens)
        }
        return Definicao(secoes)
    }

    /**
     * Monta o catalogo completo a partir do pacote, pareando cada checklist ativo
     * com sua versao; modelos sem versao ou sem definicao ficam de fora.
     */
    fun catalogo(pacote: JSONObject, atualizadoEm: Long): Catalogo {
        // If "catalog" is missing, an empty JSONObject is used so the vessel and asset reads below
        // don't fail.
        val dados = pacote.optJSONObject("catalog") ?: JSONObject()

        // "asset_class" defaults to "vessel"; Checklist.serveParaBem compares a checklist's class
        // against this value.
        val vasos = dados.optJSONArray("vessels").objects().map {
            Bem(id = it.optString("id"), nome = it.optString("name"),
                tipo = it.optString("type_name"), classe = it.optString("asset_class", "vessel"))
        }

        // bemId is copied from "vessel_id" as is, with no check that such a vessel was parsed.
        val equipamentos = dados.optJSONArray("assets").objects().map {
            Equipamento(id = it.optString("id"), bemId = it.optString("vessel_id"),
                tag = it.optString("tag"), nome = it.optString("name"), nivel = it.optString("level"))
        }

        // Indexa as versoes pelo id do modelo.
        val versoes = linkedMapOf<String, JSONObject>()
        // When two versions share a template_id, the later one in the array overwrites the
        // earlier, so the last listed version wins.
        pacote.optJSONArray("versions").objects().forEach { versoes[it.optString("template_id")] = it }

        // "active" defaults to true, so templates without the flag are kept.
        val checklists = pacote.optJSONArray("templates").objects()
            .filter { it.optBoolean("active", true) }
            .mapNotNull { modelo ->
                val versao = versoes[modelo.optString("id")] ?: return@mapNotNull null
                // The raw definition is kept as text in definicaoJson alongside the parsed
                // Definicao.
                val defJson = versao.optJSONObject("definition") ?: return@mapNotNull null
                Checklist(
                    templateId = modelo.optString("id"),
                    versionId = versao.optString("id"),
                    codigo = modelo.optString("code"),
                    nome = modelo.optString("name"),
                    escopo = modelo.optString("scope", "vessel"),
                    classe = modelo.optStringOrNull("asset_class"),
                    definicao = definicao(defJson),
                    definicaoJson = defJson.toString(),
                )
            }

        return Catalogo(vasos, equipamentos, checklists, atualizadoEm)
    }
}
