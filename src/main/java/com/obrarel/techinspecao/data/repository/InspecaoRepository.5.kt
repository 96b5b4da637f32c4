package com.obrarel.techinspecao.data.repository

import com.obrarel.techinspecao.data.local.dao.InspecaoDao
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.Servidor
import com.obrarel.techinspecao.domain.Catalogo
import com.obrarel.techinspecao.domain.ChamadoAberto
import com.obrarel.techinspecao.domain.DetalheRemoto
import com.obrarel.techinspecao.domain.Equipamento
import com.obrarel.techinspecao.domain.InspecaoRemota
import com.obrarel.techinspecao.domain.NovoChamado
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class InspecaoRepository(
    private val dao: InspecaoDao,
    private val api: Servidor,
    private val fotos: Fotos
) {

    /** Catálogo lido do servidor e recarregado periodicamente. */
    val catalogo: Flow<Catalogo> = flow {
        var carregado = false
        while (true) {
            try {
                val ordenador = jsonOrdenador()
                val embarcações = api.select("vessels", "id,name").toLista { it.una("name") }
                val equipamentos = api.select(
                    "assets",
                    "id,tag,description,category_id,asset_categories(name)",
                    order = ordenador
                ).toLista {
                    Equipamento(
                        it.getString("id"),
                        it.optString("tag"),
                        it.optString("description"),
                        it.optString("category_id").takeUnless { id -> id == "null" }.orEmpty(),
                        el(it, "asset_categories")?.una("name").orEmpty()
                    )
                }
                val tipos = api.select("inspection_templates", "id,name", order = ordenador)
                    .toLista { it.una("name") }
                val versões = api.select(
                    "inspection_template_versions",
                    "id,template_id,version",
                    order = ordenador
                ).toLista {
                    VersaoModelo(
                        it.optString("id").takeUnless { id -> id == "null" }.orEmpty(),
                        it.optString("template_id").takeUnless { id -> id == "null" }.orEmpty(),
                        it.getInt("version")
                    )
                }
                val versõesPorModelo = versões.associateBy { it.templateId }
                val roteiros = api.select(
                    "inspection_template_sections",
                    "id,template_id,name,sort_order",
                    order = ordenador
                ).toLista {
                    Secao(
                        it.getString("id"),
                        it.getString("template_id"),
                        it.getString("name"),
                        it.getInt("sort_order")
                    )
                }
                val perguntas = api.select(
                    "inspection_template_items",
                    "id,section_id,prompt,weight,sort_order",
                    order = ordenador
                ).toLista {
                    Pergunta(
                        it.getString("id"),
                        it.getString("section_id"),
                        it.getString("prompt"),
                        it.getInt("weight"),
                        it.getInt("sort_order")
                    )
                }
                val perguntasPorSecao = perguntas.groupBy { it.secaoId }.mapValues { linhas ->
                    linhas.value.sortedBy { it.ordem }
                }
                val novoCatalogo = Catalogo(
                    bens = embarcações,
                    equipamentos = equipamentos,
                    inspeções = roteiros
                        .groupBy { it.modeloId }
                        .mapNotNull { por ->
                            val modelo = tipos.find { it.id == por.key } ?: return@mapNotNull null
                            val versão = versõesPorModelo[por.key] ?: return@mapNotNull null
                            ModeloInspeção(
                                modelo.id,
                                modelo.nome,
                                versão.id,
                                versão.versão,
                                por.value.sortedBy { it.ordem }.map { itens ->
                                    SecaoInspeção(
                                        itens.id,
                                        itens.nome,
                                        perguntasPorSecao[itens.id].orEmpty()
                                    )
                                }
                            )
                        }
                )
                emit(novoCatalogo)
                carregado = true
                delay(if (carregado) 5 * 60 * 1000L else 15_000L)
            } catch (_: IOException) {
                if (carregado) {
                    delay(5 * 60 * 1000L)
                } else {
                    delay(5_000L)
                }
            }
        }
    }

    // —— Levantamentos do aparelho ——

    fun inspeções(): Flow<List<InspeçãoEntidade>> = dao.observarInspeções(donoAtual())

    fun pendências(inspeçãoId: String): Flow<List<PendênciaEntidade>> =
        dao.observarPendências(inspeçãoId)

    suspend fun inspecoesComPendencia(): Int = dao.contarPendentes(donoAtual()).first()

    // —— Levantamentos do servidor ——

    /** Inspeções do servidor, mais recentes primeiro, com os nomes tirados do catálogo. */
    suspend fun inspecoesNoServidor(): List<InspecaoRemota> = withContext(Dispatchers.IO) {
        val linhas = api.select(
            "inspections",
            "id,number,title,voyage_number,status,result,score,stop_work,vessel_id,asset_id,template_version_id,started_at,completed_at,closed_at,summary,template_id,started_by,client_id",
            null,
            "started_at",
            true,
            200
        )
        val atual = catalogo.first()
        val bens = atual?.bens?.associateBy { it.id }.orEmpty()
        val equipamentos = atual?.equipamentos?.associateBy { it.id }.orEmpty()
        (0 until linhas.length()).map { indice ->
            val json = linhas.getJSONObject(indice)
            InspecaoRemota(
                json.getString("id"),
                json.optString("number"),
                json.optString("title"),
                json.optString("voyage_number").takeUnless { it == "null" }.orEmpty(),
                json.optString("status"),
                json.textoOuNulo("result"),
                if (json.isNull("score")) null else json.optDouble("score"),
                json.optBoolean("stop_work"),
                bens[json.optString("vessel_id")]?.nome ?: "Bem fora do seu cadastro",
                json.textoOuNulo("asset_id")?.let { id ->
                    equipamentos[id]?.let { "${it.nome} (${it.tag})" } ?: "Equipamento"
                },
                json.textoOuNulo("started_at"),
                json.textoOuNulo("completed_at"),
                json.textoOuNulo("closed_at"),
                json.textoOuNulo("template_version_id"),
                json.textoOuNulo("summary").orEmpty(),
                null,
                json.optString("template_id"),
                json.optString("vessel_id"),
                json.textoOuNulo("asset_id"),
                json.textoOuNulo("started_by"),
                json.textoOuNulo("client_id")
            )
        }
    }

    suspend fun detalheNoServidor(inspecao: InspecaoRemota): DetalheRemoto =
        withContext(Dispatchers.IO) {
            TODO()
        }

    suspend fun meuUsuarioId(): String? = withContext(Dispatchers.IO) {
        api.usuarioId()
    }

    // —— Acesso à inspeção concedido por uma pessoa ——

    /**
     * O que a pessoa conectada pode fazer numa inspeção: se pode editar,
     * se pode conceder o acesso a outras pessoas e quem pode recebê-lo.
     * Sem conexão com o servidor, permite editar e usa os demais valores padrão.
     */
    suspend fun acesso(inspecaoId: String): AcessoInspecao = withContext(Dispatchers.IO) {
        val resposta = try {
            api.rpc(
                "inspection_access_options",
                JSONObject().put("p_inspection_id", inspecaoId)
            ) as? JSONObject
        } catch (_: IOException) {
            return@withContext AcessoInspecao(podeEditar = true)
        } ?: throw ApiException("O servidor não informou o acesso à inspeção.", "invalid_response", 502)
        val pessoas = resposta.optJSONArray("people")
            ?: throw ApiException("O servidor não informou as pessoas autorizadas.", "invalid_response", 502)
        AcessoInspecao(
            podeEditar = resposta.optBoolean("can_edit"),
            podeGerenciar = resposta.optBoolean("can_manage"),
            pessoas = buildList {
                for (indice in 0 until pessoas.length()) {
                    val pessoa = pessoas.getJSONObject(indice)
                    add(
                        PessoaAcesso(
                            id = pessoa.getString("user_id"),
                            nome = pessoa.getString("name"),
                            concedido = pessoa.getBoolean("granted"),
                            elegivel = pessoa.getBoolean("eligible")
                        )
                    )
                }
            }
        )
    }

    suspend fun alterarAcesso(inspecaoId: String, pessoaId: String, permitido: Boolean) {
        withContext(Dispatchers.IO) {
            api.rpc(
                "set_inspection_access",
                JSONObject()
                    .put("p_inspection_id", inspecaoId)
                    .put("p_user_id", pessoaId)
                    .put("p_allowed", permitido)
            )
        }
    }

    suspend fun abrirChamado(chamado: NovoChamado): ChamadoAberto =
        withContext(Dispatchers.IO) {
            TODO()
        }

}
