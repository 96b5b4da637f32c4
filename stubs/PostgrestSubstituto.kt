/*
 * Answers /rest/v1 by first letting POST rpc/login_branding through without a token, then
 * requiring a valid aal2 token for every other call. POSTed rpc/ names go to rpc and GETs go to
 * selecionar, and both act on the tables and maps in Estado. Inspection edits share one
 * edit_revision counter: a save that changes a row bumps it, and so does each photo added and the
 * completion. Completion refuses any p_revision other than the current one.
 */
package com.obrarel.techinspecao.stubs

import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Substituto do PostgREST do Supabase (/rest/v1): as RPCs que o app chama, com a regra que os
 * chamadores esperam (revisões que contam cada mudança e recusam a desatualizada, resultado da
 * conclusão calculado das respostas com as não conformidades, acesso por pessoa), e as leituras
 * das sete tabelas de inspeção com `select=`, filtros `col=eq.v`, `order=col.asc|desc` e `limit`,
 * sobre o estado em memória. Erros no formato do PostgREST ({code, message, details, hint}).
 */
internal object PostgrestSubstituto {
    private val COLUNAS = mapOf(
        "inspection_templates" to "id,code,name,scope,asset_class,active",
        "inspection_template_versions" to "id,template_id,version,status,definition",
        "inspections" to "id,number,title,voyage_number,status,result,score,stop_work,vessel_id,asset_id,template_id," +
            "template_version_id,started_at,completed_at,closed_at,summary,started_by,client_id,edit_revision,created_at",
        "inspection_responses" to "id,inspection_id,item_key,answer,number_value,text_value,note,answered_at,revision,created_at",
        "inspection_files" to "id,inspection_id,item_key,path,name,caption,sha256,size_bytes,content_type,created_at",
        "inspection_nonconformities" to "id,inspection_id,number,item_key,item_text,severity,status,due_date,description,created_at",
        "inspection_signatures" to "id,inspection_id,role,signer_id,signer_name,signer_title,signed_at,declaration",
    ).mapValues { it.value.split(",") }

    fun atender(e: Estado, p: Pedido): Resposta {
        val nome = p.caminho.removePrefix("/rest/v1/")
        if (p.metodo == "POST" && nome == "rpc/login_branding") return json(200, marca(e, p.json()))
        val c = GoTrueSubstituto.chamador(e, p.token) ?: throw falha(401, "PGRST301", "JWT expired")
        if (c.aal != "aal2") throw falha(401, "42501", "O acesso aos dados exige o código do autenticador.", "mfa_required")
        return when {
            p.metodo == "POST" && nome.startsWith("rpc/") ->
                rpc(e, c, nome.removePrefix("rpc/"), p.json()).let { if (it == null) Resposta(204) else json(200, it) }
            // Only GET reads reach the tables; any other method, including the POST, PATCH and
            // DELETE that PostgREST accepts on tables, gets the 405 below.
            p.metodo == "GET" -> json(200, selecionar(e, nome, p))
            else -> throw falha(405, "PGRST117", "Unsupported HTTP method")
        }
    }

    fun rpc(e: Estado, c: GoTrueSubstituto.Chamador, nome: String, a: JSONObject): Any? = when (nome) {
        "my_organization" -> JSONObject(e.organizacao, arrayOf("slug", "name", "status", "modules"))
        "current_user_permissions" -> c.usuario.getJSONObject("permissions")
        "login_branding" -> marca(e, a)
        "inspection_catalog" -> e.catalogo
        "start_inspection" -> iniciar(e, c, a)
        "save_inspection_responses_checked" -> salvarRespostas(e, c, a)
        "add_inspection_file" -> adicionarArquivo(e, c, a)
        "remove_inspection_file" -> {
            val arquivos = e.tabelas.getValue("inspection_files")
            val f = arquivos.firstOrNull { it.getString("id") == a.optString("p_file_id") }
                ?: throw falha(404, "P0002", "Arquivo não encontrado.")
            editavel(e, c, f.getString("inspection_id"))
            arquivos.remove(f)
            e.objetos.remove("${StorageSubstituto.PRIVADO}/" + f.getString("path"))
            null
        }
        "complete_inspection_checked" -> concluir(e, c, a)
        "inspection_access_options" -> {
            val i = e.inspecao(a.optString("p_inspection_id")) ?: throw falha(404, "P0002", "Inspeção não encontrada.")
            JSONObject().put("can_edit", podeEditar(e, c.id, i)).put("can_manage", i.getString("started_by") == c.id)
                .put("people", JSONArray(e.usuarios.filter { it.getString("id") != i.getString("started_by") }.sortedBy { it.getString("name") }.map {
                    JSONObject().put("user_id", it.getString("id")).put("name", it.getString("name"))
                        .put("granted", it.getString("id") in e.acessos[i.getString("id")].orEmpty()).put("eligible", podeInspecionar(it))
                }))
        }
        "set_inspection_access" -> {
            val i = e.inspecao(a.optString("p_inspection_id")) ?: throw falha(404, "P0002", "Inspeção não encontrada.")
            if (i.getString("started_by") != c.id) throw falha(403, "42501", "Só quem começou a inspeção pode mudar o acesso.")
            val pessoa = e.usuarioPorId(a.optString("p_user_id"))?.takeIf { it.getString("id") != c.id }
                ?: throw falha(400, "P0001", "Pessoa não encontrada na empresa.")
            val autorizadas = e.acessos.getOrPut(i.getString("id")) { mutableSetOf() }
            if (a.optBoolean("p_allowed")) {
                if (!podeInspecionar(pessoa)) throw falha(400, "P0001", "Esta pessoa não tem permissão para fazer inspeções.")
                autorizadas += pessoa.getString("id")
            } else autorizadas -= pessoa.getString("id")
            null
        }
        else -> throw falha(404, "PGRST202", "Could not find the function public.$nome in the schema cache")
    }

    private fun marca(e: Estado, a: JSONObject): JSONObject? =
        e.organizacao.takeIf { a.isNull("p_slug") || a.optString("p_slug") == it.getString("slug") }
            ?.let { JSONObject(it, arrayOf("trade_name", "logo_path")) }

    private fun podeInspecionar(u: JSONObject) = u.getJSONObject("permissions").optBoolean("perform_inspections")

    private fun podeEditar(e: Estado, uid: String, i: JSONObject) = i.getString("started_by") == uid ||
        (uid in e.acessos[i.getString("id")].orEmpty() && podeInspecionar(e.usuarioPorId(uid)!!))

    // A inspeção em andamento que a pessoa pode alterar.
    private fun editavel(e: Estado, c: GoTrueSubstituto.Chamador, id: String): JSONObject {
        val i = e.inspecao(id) ?: throw falha(404, "P0002", "Inspeção não encontrada.")
        if (!podeEditar(e, c.id, i)) throw falha(403, "42501", "Você não tem acesso para editar esta inspeção.")
        if (i.getString("status") != "in_progress") throw falha(409, "P0001", "A inspeção não está mais em andamento.")
        return i
    }

    private fun itens(e: Estado, i: JSONObject): List<JSONObject> =
        e.tabelas.getValue("inspection_template_versions").first { it.getString("id") == i.getString("template_version_id") }
            .getJSONObject("definition").getJSONArray("sections").lista().flatMap { it.getJSONArray("items").lista() }

    private fun iniciar(e: Estado, c: GoTrueSubstituto.Chamador, a: JSONObject): String {
        if (!podeInspecionar(c.usuario)) throw falha(403, "42501", "Você não tem permissão para fazer inspeções.")
        val inspecoes = e.tabelas.getValue("inspections")
        // O mesmo p_client_id devolve a inspeção já criada (reenvio de uma tentativa perdida).
        inspecoes.firstOrNull { it.getString("client_id") == a.optString("p_client_id") && it.getString("started_by") == c.id }
            ?.let { return it.getString("id") }
        val modelo = e.tabelas.getValue("inspection_templates")
            .firstOrNull { it.getString("id") == a.optString("p_template_id") && it.getBoolean("active") }
            ?: throw falha(400, "P0001", "Checklist não encontrado ou inativo.")
        val versao = e.tabelas.getValue("inspection_template_versions")
            .filter { it.getString("template_id") == modelo.getString("id") && it.getString("status") == "published" }
            .maxByOrNull { it.getInt("version") } ?: throw falha(400, "P0001", "O checklist não tem versão publicada.")
        val bem = e.catalogo.getJSONArray("vessels").lista().firstOrNull { it.getString("id") == a.optString("p_vessel_id") }
            ?: throw falha(400, "P0001", "Embarcação não encontrada.")
        val equipamento = a.texto("p_asset_id")
        if (modelo.getString("scope") == "asset" && e.catalogo.getJSONArray("assets").lista()
                .none { it.getString("id") == equipamento && it.getString("vessel_id") == bem.getString("id") }
        ) throw falha(400, "P0001", "Este checklist exige um equipamento da embarcação.")
        if (a.optString("p_client_id").isBlank()) throw falha(400, "P0001", "Falta p_client_id.")
        val agora = Estado.agora()
        val id = Estado.novoId()
        inspecoes += JSONObject()
            .put("id", id).put("number", "INS-${agora.take(4)}-${(++e.numeroInspecao).toString().padStart(4, '0')}")
            .put("title", a.optString("p_title")).put("voyage_number", a.texto("p_voyage_number") ?: JSONObject.NULL)
            .put("status", "in_progress").put("result", JSONObject.NULL).put("score", JSONObject.NULL).put("stop_work", false)
            .put("vessel_id", bem.getString("id")).put("asset_id", equipamento ?: JSONObject.NULL)
            .put("template_id", modelo.getString("id")).put("template_version_id", versao.getString("id"))
            .put("started_at", agora).put("completed_at", JSONObject.NULL).put("closed_at", JSONObject.NULL)
            .put("summary", JSONObject.NULL).put("started_by", c.id).put("client_id", a.getString("p_client_id"))
            .put("edit_revision", 0L).put("created_at", agora)
        return id
    }

    private fun salvarRespostas(e: Estado, c: GoTrueSubstituto.Chamador, a: JSONObject): JSONObject {
        val i = editavel(e, c, a.optString("p_inspection_id"))
        val lote = a.optString("p_batch_id")
        if (lote.isBlank()) throw falha(400, "P0001", "Falta p_batch_id.")
        val revisao = i.getLong("edit_revision")
        // Um lote já aplicado não muda nada de novo.
        if (!e.lotes.add(lote)) {
            return JSONObject().put("conflicts", JSONArray()).put("revision", revisao).put("duplicate", true)
        }
        val chaves = itens(e, i).map { it.getString("key") }.toSet()
        val linhas = e.tabelas.getValue("inspection_responses")
        val daInspecao = linhas.filter { it.getString("inspection_id") == i.getString("id") }.associateBy { it.getString("item_key") }
        val pRevisao = if (a.isNull("p_revision")) null else a.getLong("p_revision")
        val conflitos = JSONArray()
        val novaRevisao = revisao + 1
        var mudou = false
        for (r in a.getJSONArray("p_responses").lista()) {
            val chave = r.getString("key")
            if (chave !in chaves) throw falha(400, "P0001", "Item desconhecido neste checklist: $chave.")
            val atual = daInspecao[chave]
            // Revisão desatualizada: a resposta mudada no servidor depois dela fica em conflito.
            if (pRevisao != revisao && atual != null && (pRevisao == null || atual.getLong("revision") > pRevisao)) {
                conflitos.put(JSONObject().put("key", chave))
                continue
            }
            val numero = r.texto("number_value")?.trim()?.takeIf { it.isNotEmpty() }?.let {
                it.replace(',', '.').toDoubleOrNull() ?: throw falha(400, "22P02", "invalid input syntax for type numeric: \"$it\"")
            }
            val linha = atual ?: JSONObject().put("id", Estado.novoId()).put("inspection_id", i.getString("id"))
                .put("item_key", chave).put("created_at", Estado.agora()).also { linhas += it }
            linha.put("answer", r.texto("answer") ?: JSONObject.NULL).put("number_value", numero ?: JSONObject.NULL)
                .put("text_value", r.texto("text_value") ?: JSONObject.NULL).put("note", r.texto("note") ?: JSONObject.NULL)
                .put("answered_at", r.texto("answered_at") ?: Estado.agora()).put("revision", novaRevisao)
            mudou = true
        }
        if (mudou) i.put("edit_revision", novaRevisao)
        return JSONObject().put("conflicts", conflitos).put("revision", i.getLong("edit_revision")).put("duplicate", false)
    }

    private fun adicionarArquivo(e: Estado, c: GoTrueSubstituto.Chamador, a: JSONObject): String {
        val i = editavel(e, c, a.optString("p_inspection_id"))
        val caminho = a.optString("p_path")
        val objeto = e.objetos["${StorageSubstituto.PRIVADO}/$caminho"]?.takeIf { caminho.startsWith("insp/${i.getString("id")}/") }
            ?: throw falha(400, "P0001", "A foto não está no armazenamento desta inspeção.")
        val sha = MessageDigest.getInstance("SHA-256").digest(objeto.bytes).joinToString("") { "%02x".format(it) }
        if (!sha.equals(a.optString("p_sha256"), true)) throw falha(400, "P0001", "O SHA-256 não confere com a foto enviada.")
        val id = Estado.novoId()
        e.tabelas.getValue("inspection_files") += JSONObject()
            .put("id", id).put("inspection_id", i.getString("id")).put("item_key", a.texto("p_item_key") ?: JSONObject.NULL)
            .put("path", caminho).put("name", a.optString("p_name")).put("caption", a.optString("p_caption"))
            .put("sha256", sha).put("size_bytes", objeto.bytes.size.toLong())
            .put("content_type", a.optString("p_content_type").ifBlank { objeto.tipo }).put("created_at", Estado.agora())
        // Cada foto conta como uma mudança, como o app conta do seu lado.
        i.put("edit_revision", i.getLong("edit_revision") + 1)
        return id
    }

    private fun concluir(e: Estado, c: GoTrueSubstituto.Chamador, a: JSONObject): JSONObject {
        val i = editavel(e, c, a.optString("p_inspection_id"))
        if (a.isNull("p_revision") || a.getLong("p_revision") != i.getLong("edit_revision")) {
            throw falha(409, "P1001", "A inspeção foi alterada em outro aparelho. Confira antes de concluir.")
        }
        val resumo = a.optJSONObject("p_payload") ?: JSONObject()
        if (resumo.optString("declaration").isBlank()) throw falha(400, "P0001", "Falta a declaração do inspetor.")
        val respostas = e.tabelas.getValue("inspection_responses")
            .filter { it.getString("inspection_id") == i.getString("id") }.associateBy { it.getString("item_key") }
        val itens = itens(e, i)
        val faltando = itens.filter { item ->
            val r = respostas[item.getString("key")]
            item.optBoolean("required", true) &&
                (r == null || (r.texto("answer").isNullOrBlank() && r.isNull("number_value") && r.texto("text_value").isNullOrBlank()))
        }
        if (faltando.isNotEmpty()) {
            throw falha(400, "P0001", "Há itens obrigatórios sem resposta: ${faltando.joinToString { it.getString("key") }}.")
        }
        // Reprovado: resposta "fail" ou medição fora da faixa do item.
        fun reprovado(item: JSONObject): Boolean {
            val r = respostas[item.getString("key")] ?: return false
            val v = if (r.isNull("number_value")) null else r.getDouble("number_value")
            return r.texto("answer") == "fail" || (item.optString("type", "check") == "number" && v != null &&
                ((item.has("min") && v < item.getDouble("min")) || (item.has("max") && v > item.getDouble("max"))))
        }
        val avaliados = itens.filter { item ->
            val r = respostas[item.getString("key")]
            r != null && r.texto("answer") != "na" && item.optString("type", "check") != "text" &&
                (r.texto("answer") != null || !r.isNull("number_value"))
        }
        val falhas = itens.filter(::reprovado)
        val resultado = when {
            falhas.any { it.optBoolean("critical") } -> "rejected"
            falhas.isNotEmpty() -> "approved_with_nc"
            else -> "approved"
        }
        val nota = if (avaliados.isEmpty()) null else
            Math.round(1000.0 * avaliados.count { !reprovado(it) } / avaliados.size) / 10.0
        val hoje = LocalDate.now(ZoneOffset.UTC)
        falhas.forEachIndexed { n, item ->
            val critico = item.optBoolean("critical")
            e.tabelas.getValue("inspection_nonconformities") += JSONObject()
                .put("id", Estado.novoId()).put("inspection_id", i.getString("id"))
                .put("number", "${i.getString("number")}-NC${n + 1}").put("item_key", item.getString("key"))
                .put("item_text", item.getString("text")).put("severity", if (critico) "critical" else "major")
                .put("status", "open").put("due_date", hoje.plusDays(if (critico) 7 else 30).toString())
                .put("description", respostas[item.getString("key")]?.texto("note")?.takeIf { it.isNotBlank() }
                    ?: "Item reprovado na inspeção: ${item.getString("text")}")
                .put("created_at", Estado.agora())
        }
        val agora = Estado.agora()
        e.tabelas.getValue("inspection_signatures") += JSONObject()
            .put("id", Estado.novoId()).put("inspection_id", i.getString("id")).put("role", "inspector")
            .put("signer_id", c.id).put("signer_name", c.usuario.getString("name")).put("signer_title", c.usuario.getString("title"))
            .put("signed_at", agora).put("declaration", resumo.getString("declaration"))
        i.put("status", "completed").put("result", resultado).put("score", nota ?: JSONObject.NULL)
            .put("stop_work", falhas.any { it.optBoolean("stop_work") }).put("summary", resumo.optString("summary"))
            .put("completed_at", agora).put("edit_revision", i.getLong("edit_revision") + 1)
        return JSONObject().put("result", resultado).put("score", nota ?: JSONObject.NULL).put("nonconformities", falhas.size)
    }

    // GET /rest/v1/<tabela>?select=a,b&col=eq.v&order=col.desc&limit=N
    private fun selecionar(e: Estado, tabela: String, p: Pedido): JSONArray {
        val linhas = e.tabelas[tabela] ?: throw falha(404, "42P01", "relation \"public.$tabela\" does not exist")
        val existentes = COLUNAS.getValue(tabela)
        fun coluna(nome: String) = nome.takeIf { it in existentes } ?: throw falha(400, "42703", "column $tabela.$nome does not exist")
        // select takes plain column names only and drops a star. PostgREST's renaming, casts and
        // embedded related tables end here in a 400 as unknown columns.
        val colunas = p.parametro("select")?.split(",")?.map { it.trim() }?.filter { it != "*" }?.map(::coluna)
            ?.ifEmpty { null } ?: existentes
        var r = linhas.toList()
        for ((nome, valor) in p.parametros) {
            if (nome in setOf("select", "order", "limit")) continue
            // Only the eq operator is understood. PostgREST's other operators, such as gt, in, is
            // or like, and its or/and groups are rejected here with a parse error.
            if (!valor.startsWith("eq.")) throw falha(400, "PGRST100", "failed to parse filter ($valor)")
            coluna(nome)
            r = r.filter { it.texto(nome) == valor.removePrefix("eq.") }
        }
        p.parametro("order")?.let { ordem ->
            val partes = ordem.split(".")
            // Only one column with an optional asc or desc is accepted. PostgREST also takes
            // several comma-separated columns and nullsfirst or nullslast; here "a,b.desc" fails
            // as an unknown column and "col.desc.nullslast" fails as a parse error.
            if (partes.size > 2 || (partes.size == 2 && partes[1] !in setOf("asc", "desc"))) {
                throw falha(400, "PGRST100", "failed to parse order ($ordem)")
            }
            val col = coluna(partes[0])
            // Como no Postgres: nulos por último na ordem crescente, primeiro na decrescente.
            val comparador = Comparator<JSONObject> { x, y ->
                val a = x.texto(col)?.let { x.get(col) }
                val b = y.texto(col)?.let { y.get(col) }
                when {
                    a == null || b == null -> (a == null).compareTo(b == null)
                    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
                    else -> a.toString().compareTo(b.toString())
                }
            }
            r = r.sortedWith(if (partes.getOrNull(1) == "desc") comparador.reversed() else comparador)
        }
        // limit is the only paging understood. An offset parameter, which PostgREST accepts, is
        // rejected here as a filter without eq.
        p.parametro("limit")?.let { r = r.take(it.toIntOrNull() ?: throw falha(400, "PGRST100", "failed to parse limit ($it)")) }
        return JSONArray(r.map { JSONObject(it, colunas.toTypedArray()).also { o -> colunas.forEach { k -> if (!o.has(k)) o.put(k, JSONObject.NULL) } } })
    }

    private fun falha(status: Int, codigo: String, mensagem: String, dica: String? = null) = Falha(json(status,
        JSONObject().put("code", codigo).put("message", mensagem).put("details", JSONObject.NULL).put("hint", dica ?: JSONObject.NULL)))
}
