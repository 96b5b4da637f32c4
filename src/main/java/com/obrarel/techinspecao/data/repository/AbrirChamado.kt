package com.obrarel.techinspecao.data.repository

import com.obrarel.techinspecao.data.local.FotoPreparada
import com.obrarel.techinspecao.data.local.FotoProcessor
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.domain.ChamadoAberto
import com.obrarel.techinspecao.domain.LIMITE_BYTES_CHAMADO
import com.obrarel.techinspecao.domain.LIMITE_FOTOS_CHAMADO
import com.obrarel.techinspecao.domain.NovoChamado
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Abre um chamado: prepara até 3 fotos (máx. 3 MB no total), envia o chamado em JSON à central e apaga as fotos temporárias. */
suspend fun InspecaoRepository.abrirChamado(chamado: NovoChamado): ChamadoAberto = withContext(Dispatchers.IO) {
    // Validation runs before any photo is prepared, so an invalid ticket never creates temporary
    // files.
    chamado.problema()?.let { throw ApiException(it, "invalid_ticket", 400) }

    // Photos beyond the third are dropped without any error.
    val preparadas = mutableListOf<FotoPreparada>()
    try {
        chamado.fotos.take(LIMITE_FOTOS_CHAMADO).forEachIndexed { indice, uri ->
            preparadas += FotoProcessor.preparar(context, uri, "chamado-${indice + 1}")
        }
        if (preparadas.sumOf { it.tamanho } > LIMITE_BYTES_CHAMADO) {
            throw ApiException("As fotos passam de 3 MB no total. Escolha menos fotos.", "invalid_ticket", 413)
        }
        val anexos = JSONArray(preparadas.map { foto ->
            JSONObject()
                .put("name", foto.nome)
                .put("type", "image/jpeg")
                .put("data", Base64.getEncoder().encodeToString(foto.arquivo.readBytes()))
        })
        val container = JSONObject()
            .put("type", chamado.tipo)
            .put("module", chamado.modulo)
            .put("urgency", chamado.urgencia)
            .put("subject", chamado.assunto.trim())
            .put("description", chamado.descricao.trim())
            .put("diagnostics", chamado.diagnostico)
            .put("attachments", anexos)
            .put("app_url", "App Android Inspeção")
            .put("environment", "Android")

        val resposta = api.central("/api/tickets", container)
        // A missing "protocol" key yields an empty string, so a missing key and a blank value are
        // both rejected below.
        val protocolo = resposta.optString("protocol")
        if (protocolo.isBlank()) {
            throw ApiException("A central não confirmou o chamado.", "invalid_response", 502)
        }
        return@withContext ChamadoAberto(protocolo)
    } finally {
        // This runs on success, on a photo that fails to prepare and on the 413 and 502 throws
        // alike, so the temporary files already prepared do not outlive the call.
        preparadas.forEach { it.arquivo.delete() }
    }
}
