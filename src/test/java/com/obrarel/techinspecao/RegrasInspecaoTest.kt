/*
 * Exercises the catalog parser on a hand-built package, and the repository and Room database
 * directly; only the access test signs in. The package mixes cases the parser must sort out: a
 * vessel with no class, an inactive template and a template with an empty class string. The
 * database test collects the count flow on IO and hands each emitted value through a channel, so
 * each change is read as a separate emission.
 */
package com.obrarel.techinspecao

import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.local.AppDatabase_Impl
import com.obrarel.techinspecao.data.repository.InspecaoRepository
import com.obrarel.techinspecao.domain.CatalogoParser
import com.obrarel.techinspecao.domain.Catalogo
import com.obrarel.techinspecao.stubs.Bancada
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RegrasInspecaoTest : AppTeste() {
    // Dois navios (um sem classe), um equipamento, três modelos: o ativo com versão, o inativo e o sem versão.
    private val pacote = JSONObject()
        .put("catalog", JSONObject()
            .put("vessels", JSONArray()
                .put(JSONObject("""{"id":"b1","name":"Netuno","type_name":"Rebocador","asset_class":"vessel"}"""))
                .put(JSONObject("""{"id":"b2","name":"Tocantins","type_name":"Balsa"}""")))
            .put("assets", JSONArray().put(JSONObject("""{"id":"e1","vessel_id":"b1","tag":"GUI-01","name":"Guindaste","level":"1"}"""))))
        .put("templates", JSONArray()
            .put(JSONObject("""{"id":"t1","code":"CHK-1","name":"Geral","scope":"vessel","asset_class":null,"active":true}"""))
            .put(JSONObject("""{"id":"t2","code":"CHK-2","name":"Guindaste","scope":"asset","asset_class":"","active":true}"""))
            .put(JSONObject("""{"id":"t3","code":"CHK-3","name":"Antigo","active":false}""")))
        .put("versions", JSONArray()
            .put(JSONObject("""{"id":"v1","template_id":"t1","version":1,"definition":{"sections":[{"title":"Casco","items":[
                {"key":"a","text":"Casco"},{"key":"b","text":"Pressão","type":"number","required":false,"min":2,"max":6,"unit":"bar"}]}]}}"""))
            .put(JSONObject("""{"id":"v2","template_id":"t2","version":1,"definition":{"sections":[]}}"""))
            .put(JSONObject("""{"id":"v3","template_id":"t3","version":1,"definition":{"sections":[]}}""")))

    @Test fun catalogoDoPacote() {
        val c = CatalogoParser.catalogo(pacote, 123L)
        // The vessel with no asset_class still comes out as vessel, so a missing class falls back
        // to that value.
        assertEquals(listOf("vessel", "vessel"), c.bens.map { it.classe })
        assertEquals("b1", c.equipamentos.single().bemId)
        // Only t1 and t2 come out: t3 has active false, so it is dropped even though it has a
        // version.
        assertEquals(listOf("t1" to "v1", "t2" to "v2"), c.checklists.map { it.templateId to it.versionId })
        assertEquals(123L, c.atualizadoEm)
        val (geral, guindaste) = c.checklists
        // The empty asset_class string gives null, and scope asset is what sets exigeEquipamento.
        assertNull(guindaste.classe)
        assertTrue(guindaste.exigeEquipamento && !geral.exigeEquipamento)
        val (a, b) = geral.definicao.itens
        // Item a has no type and no required field, so the defaults are check and required.
        assertEquals("check" to true, a.tipo to a.obrigatorio)
        assertEquals(listOf(2.0, 6.0, null), listOf(b.minimo, b.maximo, a.minimo))
        // Parsing definicaoJson again gives an equal definition, so the stored JSON keeps the
        // whole definition.
        assertEquals(geral.definicao, CatalogoParser.definicao(JSONObject(geral.definicaoJson)))
        // Sem "catalog" nem modelos: catálogo vazio.
        assertEquals(Catalogo(emptyList(), emptyList(), emptyList(), 1L), CatalogoParser.catalogo(JSONObject(), 1L))
    }

    // Ver inspeções já libera o módulo; a empresa sem o módulo Inspeção, não.
    @Test fun acessoAoModulo() {
        entrar("consulta@obrarel.example", "Consulta#2026")
        assertTrue(AuthApiService.temAcessoInspecao(contexto))
        // Switching the module off in the stub organization makes the same call return false, so
        // the first result is not kept.
        Bancada.estado.organizacao.getJSONObject("modules").put("inspection", false)
        assertFalse(AuthApiService.temAcessoInspecao(contexto))
    }

    @Test fun bancoECriacaoDasInspecoes() = runBlocking {
        val db = AppDatabase.get(contexto)
        assertTrue(db is AppDatabase_Impl)
        // Pins the Room schema version at 10.
        assertEquals(10, db.openHelper.readableDatabase.version)
        val repositorio = InspecaoRepository(contexto, db)
        repositorio.definirDono("dono-1")
        val c = CatalogoParser.catalogo(pacote, 1L)
        val vistos = Channel<Int>(Channel.UNLIMITED)
        val coleta = launch(Dispatchers.IO) { db.inspecaoDao().contar("dono-1").collect { vistos.send(it) } }
        // The first count is 0 because nothing exists for dono-1 yet; the timeout keeps a missing
        // emission from hanging the test.
        assertEquals(0, withTimeout(5_000) { vistos.receive() })

        // Um por modelo (o repetido fica de fora), todos no mesmo grupo; a viagem sem espaços e com 40 letras.
        val ids = repositorio.criarInspecoes(c.checklists + c.checklists[0], c.bens[0], c.equipamentos[0], "  " + "V".repeat(45) + " ")
        assertEquals(2, ids.size)
        // The next count seen is 2, not 1.
        assertEquals(2, withTimeout(5_000) { vistos.receive() })
        val (um, dois) = ids.map { db.inspecaoDao().obter(it)!! }
        assertNotNull(um.grupoId)
        assertEquals(um.grupoId, dois.grupoId)
        assertEquals("V".repeat(40), um.numeroViagem)
        // The equipment name is stored as tag, middle dot, name.
        assertEquals("GUI-01 · Guindaste", dois.equipamentoNome)
        // Um só checklist não forma grupo.
        val sozinha = repositorio.criarInspecoes(listOf(c.checklists[0]), c.bens[1], null, " V-1 ")
        assertEquals(null to "V-1", db.inspecaoDao().obter(sozinha.single())!!.let { it.grupoId to it.numeroViagem })
        // runBlocking waits for its children, so the collector must be cancelled for the test to
        // end.
        coleta.cancel()
    }
}
