/*
 * Queries the server once per table, in sequence: the template version definition (only when
 * versaoId is set), then responses, nonconformities, files and signatures. The last four are
 * filtered by the remote inspection id. The JSON rows are mapped into the DetalheRemoto domain
 * types, with optional text fields normalised to null or empty strings.
 */
package com.obrarel.techinspecao.data.repository

import com.obrarel.techinspecao.data.remote.Filtro
import com.obrarel.techinspecao.domain.AssinaturaRemota
import com.obrarel.techinspecao.domain.CatalogoParser
import com.obrarel.techinspecao.domain.Definicao
import com.obrarel.techinspecao.domain.DetalheRemoto
import com.obrarel.techinspecao.domain.FotoRemota
import com.obrarel.techinspecao.domain.InspecaoRemota
import com.obrarel.techinspecao.domain.NcRemota
import com.obrarel.techinspecao.domain.RespostaRemota

// Monta o detalhe de uma inspeção remota a partir das tabelas do servidor, sem gravar nada localmente.
internal class InspecaoDetalheNoServidor(
    private val inspecao: InspecaoRemota,
    private val repository: InspecaoRepository
) {
    suspend operator fun invoke(): DetalheRemoto {
        val id = inspecao.id
        // This one filter is shared by the four child-table queries.
        val filtro = listOf(Filtro("inspection_id", "eq", id))
        // The definition becomes null when versaoId is null, when no version row comes back
        // (optJSONObject(0) on an empty array), when the row has no definition object, or when
        // parsing throws. A parse failure is swallowed by runCatching rather than failing the
        // whole detail.
        val versao: Definicao? = inspecao.versaoId?.let {
            repository.api.select("inspection_template_versions", "definition",
                listOf(Filtro("id", "eq", it))).optJSONObject(0)
                ?.optJSONObject("definition")?.let { d ->
                    runCatching { CatalogoParser.definicao(d) }.getOrNull()
                }
        }
        val respostas = repository.api.select("inspection_responses",
            "item_key,answer,number_value,text_value,note", filtro)
        // Nonconformities are ordered by number, files by created_at and signatures by signed_at.
        // The mapping below keeps that server order.
        val ncs = repository.api.select("inspection_nonconformities",
            "number,item_text,severity,status,due_date,description", filtro, orderBy = "number")
        val fotos = repository.api.select("inspection_files",
            "id,item_key,path,caption,content_type", filtro, orderBy = "created_at")
        val assinaturas = repository.api.select("inspection_signatures",
            "role,signer_name,signer_title,signed_at", filtro, orderBy = "signed_at")
        return DetalheRemoto(
            inspecao = inspecao,
            definicao = versao,
            respostas = (0 until respostas.length()).associate {
                val o = respostas.getJSONObject(it)
                // The number is null only when number_value is JSON null or absent. Otherwise it
                // is kept as a raw Double, without the whole-number formatting used when copying
                // to the device.
                o.optString("item_key") to RespostaRemota(
                    o.textoOuNulo("answer"),
                    o.takeIf { j -> !j.isNull("number_value") }?.optDouble("number_value"),
                    o.textoOuNulo("text_value"),
                    o.textoOuNulo("note").orEmpty()
                )
            },
            naoConformidades = (0 until ncs.length()).map {
                val o = ncs.getJSONObject(it)
                NcRemota(o.optString("number"), o.optString("item_text"), o.optString("severity"),
                    o.optString("status"), o.textoOuNulo("due_date"), o.textoOuNulo("description").orEmpty())
            },
            fotos = (0 until fotos.length()).map {
                val o = fotos.getJSONObject(it)
                // Unlike the other fields, id is read with getString. A file row without an id
                // throws a JSONException, which fails the whole detail instead of defaulting.
                FotoRemota(o.getString("id"), o.textoOuNulo("item_key"), o.optString("path"),
                    o.textoOuNulo("caption").orEmpty(), o.optString("content_type"))
            },
            assinaturas = (0 until assinaturas.length()).map {
                val o = assinaturas.getJSONObject(it)
                AssinaturaRemota(o.optString("role"), o.optString("signer_name"),
                    o.textoOuNulo("signer_title").orEmpty(), o.textoOuNulo("signed_at"))
            }
        )
    }
}
